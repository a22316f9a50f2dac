// Stand-in for the server that the client library talks to: on loopback it answers definition
// look-ups, calls of four services (TOUPPER, ECHO, PUT, GET) and transactions, printing one line
// per request. Run as: java -cp target/classes bea.jolt.Listener PORT
package bea.jolt;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class Listener extends Thread
{
    private static final Map<String, JoltDefinition> SERVICES = Map.of(
        "TOUPPER", new JoltDefinition( new JoltParam( "STRING", 5, 3, 0, 0)),
        "ECHO", new JoltDefinition( new JoltParam( "SHORT", 0, 3, 1, 0), new JoltParam( "INT", 1, 3, 1, 0),
                                    new JoltParam( "BYTE", 2, 3, 1, 0), new JoltParam( "FLOAT", 3, 3, 1, 0),
                                    new JoltParam( "DOUBLE", 4, 3, 1, 0), new JoltParam( "STRING", 5, 3, 1, 0),
                                    new JoltParam( "CARRAY", 6, 3, 1, 0)),
        "PUT", new JoltDefinition( new JoltParam( "KEY", 5, 2, 1, 16), new JoltParam( "VALUE", 5, 2, 1, 0)),
        "GET", new JoltDefinition( new JoltParam( "KEY", 5, 2, 1, 16), new JoltParam( "VALUE", 5, 1, 1, 0)));

    private static class Tx
    {
        long deadline;
        Map<String, Object> puts = new HashMap<>();   // applied to the store at commit
    }

    private final ServerSocket server;
    private final Set<Socket> links = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> store = new HashMap<>();
    private final Map<Integer, Tx> transactions = new HashMap<>();
    private int lastId;

    public Listener( int port) throws IOException
    {
        server = new ServerSocket( port, 50, InetAddress.getLoopbackAddress());
        setDaemon( true);
        start();
    }

    public int getPort()
    {
        return( server.getLocalPort());
    }

    // stops listening and drops the open connections
    public void close() throws IOException
    {
        server.close();
        for( Socket link : links)
            link.close();
    }

    public void run()
    {
        try
        {
            while( true)
            {
                Socket link = server.accept();
                links.add( link);
                new Thread( () -> serve( link)).start();
            }
        }
        catch( IOException ex)
        {
        }
    }

    private void serve( Socket link)
    {
        try( link; ObjectOutputStream out = new ObjectOutputStream( new BufferedOutputStream( link.getOutputStream())))
        {
            out.flush();
            ObjectInputStream in = new ObjectInputStream( link.getInputStream());
            while( true)
            {
                out.writeObject( answer( (Object[]) in.readObject()));
                out.reset();
                out.flush();
            }
        }
        catch( IOException | ClassNotFoundException ex)
        {
        }
        finally
        {
            links.remove( link);
        }
    }

    // a reply is { errno, payload, application code }
    private synchronized Object[] answer( Object[] req)
    {
        String cmd = (String) req[ 0];
        long now = System.currentTimeMillis();

        switch( cmd)
        {
            case "HELLO":
                System.out.println( "HELLO user=" + req[ 1] + " role=" + req[ 2]);
                return( new Object[] { 0, null, 0 });
            case "DEF":
                System.out.println( "DEF " + req[ 1]);
                return( new Object[] { 0, (req[ 1] == null) ? null : SERVICES.get( req[ 1]), 0 });
            case "BEGIN":
                System.out.println( "BEGIN user=" + req[ 2] + " realm=" + req[ 3]);
                Tx begun = new Tx();
                int timeout = (Integer) req[ 1];
                begun.deadline = (timeout > 0) ? now + timeout * 1000L : Long.MAX_VALUE;
                transactions.put( ++lastId, begun);
                return( new Object[] { 0, lastId, 0 });
            case "COMMIT":
            case "ROLLBACK":
                System.out.println( cmd + " " + req[ 1]);
                Tx ended = transactions.remove( req[ 1]);
                if( ended == null || (cmd.equals( "COMMIT") && now > ended.deadline))
                    return( new Object[] { 1, null, 0 });
                if( cmd.equals( "COMMIT"))
                    store.putAll( ended.puts);
                return( new Object[] { 0, null, 0 });
        }

        String svc = (String) req[ 1];
        Tx tx = (req[ 2] == null) ? null : transactions.get( req[ 2]);
        Hashtable<String, Vector<Object>> fields = (Hashtable<String, Vector<Object>>) req[ 5];

        System.out.println( "CALL " + svc + " user=" + req[ 3] + " realm=" + req[ 4]
                            + ((req[ 2] == null) ? "" : " transaction=" + req[ 2]));
        if( req[ 2] != null && (tx == null || now > tx.deadline))
            return( new Object[] { 1, fields, 0 });

        Object key = first( fields, "KEY");
        switch( svc)
        {
            case "TOUPPER":
                if( fields.containsKey( "STRING"))
                    fields.get( "STRING").replaceAll( s -> (s == null) ? null : ((String) s).toUpperCase());
                break;
            case "PUT":
                ((tx == null) ? store : tx.puts).put( (String) key, first( fields, "VALUE"));
                break;
            case "GET":
                Object value = (tx != null && tx.puts.containsKey( key)) ? tx.puts.get( key) : store.get( key);
                if( value == null)
                    return( new Object[] { 11, fields, 1 });
                fields.put( "VALUE", new Vector<>( List.of( value)));
                break;
        }
        return( new Object[] { 0, fields, 0 });
    }

    private static Object first( Hashtable<String, Vector<Object>> fields, String name)
    {
        Vector<Object> slot = fields.get( name);
        return( (slot == null || slot.isEmpty()) ? null : slot.elementAt( 0));
    }

    public static void main( String[] args) throws Exception
    {
        Listener listener = new Listener( Integer.parseInt( args[ 0]));
        System.out.println( "Listening on port " + listener.getPort());
        listener.join();
    }
}
