// Stand-in for the remote-service client library: a session over TCP to the listener at
// APPADDRESS (//host:port). Each request is an Object[] sent and answered in turn.
package bea.jolt;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class JoltSession
{
    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;
    private final JoltRepository repository = new JoltRepository( this);
    private volatile boolean alive;

    /**
     * The password and appPassword arguments go unused in this stub, and only user and role reach
     * the listener; the real library's session passes both passwords to the listener for
     * authentication.
     */
    public JoltSession( JoltSessionAttributes attrs, String user, String role, String password,
                        String appPassword)
    {
        String addr = attrs.getString( "APPADDRESS");
        int p = addr.lastIndexOf( ':');

        try
        {
            socket = new Socket( addr.substring( addr.startsWith( "//") ? 2 : 0, p),
                                 Integer.parseInt( addr.substring( p + 1)));
            int timeout = attrs.getIntDef( "RECVTIMEOUT", 0);
            if( timeout > 0)
                socket.setSoTimeout( timeout * 1000);
            out = new ObjectOutputStream( new BufferedOutputStream( socket.getOutputStream()));
            out.flush();
            in = new ObjectInputStream( socket.getInputStream());
        }
        catch( IOException | RuntimeException ex)
        {
            throw( new JoltException( 12, "Cannot connect to " + addr + ": " + ex));
        }
        alive = true;
        request( "HELLO", user, role);
    }

    public boolean isAlive()
    {
        return( alive);
    }

    public void endSession()
    {
        alive = false;
        try
        {
            socket.close();
        }
        catch( IOException ex)
        {
        }
    }

    public JoltRepository getRepository()
    {
        return( repository);
    }

    public void onReply( JoltReply reply)
    {
    }

    // called once, when a request finds the link to the listener broken
    public void onDisconnect()
    {
    }

    synchronized Object[] request( Object... req)
    {
        if( !alive)
            throw( new ServiceException( 12, "Session has ended"));
        try
        {
            out.writeObject( req);
            out.reset();
            out.flush();
            return( (Object[]) in.readObject());
        }
        catch( IOException | ClassNotFoundException ex)
        {
            boolean lost = alive;   // false when endSession ran meanwhile

            endSession();
            if( lost)
                onDisconnect();
            throw( new ServiceException( 12, "Link to the listener is broken: " + ex));
        }
    }
}
