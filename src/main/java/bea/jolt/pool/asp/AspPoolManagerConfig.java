/*
 * Creates an AspSessionPoolManager on first use and runs the inherited startup with it. Any
 * exception is returned as its message string.
 */
package bea.jolt.pool.asp;

import bea.jolt.pool.PoolManagerConfig;

import java.util.Hashtable;
import java.util.Properties;

public class AspPoolManagerConfig extends PoolManagerConfig
{
    public String startup ( Hashtable flags )
    {
        if ( w_poolmgr == null )
	{
	    w_poolmgr = new AspSessionPoolManager();
	}

	try
	{
	    return startup( w_poolmgr, flags );
	}
	catch ( Exception e )
	{
	    return e.getMessage();
	}
    }

    public AspSessionPoolManager getSessionPoolManager ()
    {
        // The cast holds as long as w_poolmgr was set by startup here.
        return (AspSessionPoolManager) w_poolmgr;
    }

    public Properties loadProperties ( String file_name )
    {
	return load( file_name );
    }
}
