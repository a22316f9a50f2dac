package bea.jolt.pool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Creates a pool from configuration flags, such as those of a properties file.
 */
public class PoolManagerConfig
{
    protected SessionPoolManager w_poolmgr;

    // an unreadable file is logged and gives empty properties
    protected Properties load( String fileName)
    {
        Properties props = new Properties();

        try( InputStream in = new FileInputStream( fileName))
        {
            props.load( in);
        }
        catch( IOException ex)
        {
            System.err.println( ex.toString());
        }
        return( props);
    }

    /**
     * Creates the pool that the flags describe.
     * @return null when the pool has a live connection, else a message saying so
     */
    protected String startup( SessionPoolManager manager, Hashtable flags)
    {
        String poolName = (String) flags.get( "poolName");
        UserInfo usr = new UserInfo();

        usr.setUserName( (String) flags.get( "userName"));
        usr.setUserPassword( (String) flags.get( "userPassword"));
        usr.setUserRole( (String) flags.get( "userRole"));
        usr.setAppPassword( (String) flags.get( "appPassword"));
        usr.setRecvTimeout( number( flags, "recvTimeout"));

        if( manager.createSessionPool( list( flags, "addrs"), list( flags, "foaddrs"),
                                       number( flags, "minConns"), number( flags, "maxConns"),
                                       usr, poolName) > 0)
            return( null);

        return( "No connection could be made to pool " + poolName);
    }

    // a comma-separated list of addresses, or null
    private static String[] list( Hashtable flags, String key)
    {
        String value = (String) flags.get( key);

        return( (value == null) ? null : value.trim().split( "\\s*,\\s*"));
    }

    private static int number( Hashtable flags, String key)
    {
        String value = (String) flags.get( key);

        return( (value == null) ? 0 : Integer.parseInt( value.trim()));
    }
}
