// Stand-in for the remote-service client library: a service of the listener, called with the
// fields added to it; the reply's fields take their place.
package bea.jolt;

import java.util.Hashtable;
import java.util.Vector;

public class JoltRemoteService extends JoltMessage
{
    private final String name;
    private final JoltSession session;
    private int applicationCode;

    // a service the listener lacks throws ServiceException with errno 6
    public JoltRemoteService( String name, JoltSession session)
    {
        this.name = name;
        this.session = session;
        if( (definition = session.getRepository().getDefinition( "SVC", name)) == null)
            throw( new ServiceException( 6, "No such service: " + name));
    }

    public void call( JoltTransaction tran, String user, String realm)
    {
        Object[] reply = session.request( "CALL", name, (tran == null) ? null : tran.id, user, realm, fields);
        int errno = (Integer) reply[ 0];

        if( errno == 1)
            throw( new TransactionException( errno, "Transaction has ended"));
        fields = (Hashtable<String, Vector<Object>>) reply[ 1];
        applicationCode = (Integer) reply[ 2];
        session.onReply( new JoltReply( this));
        if( errno != 0)
            throw( new ApplicationException( errno, "Service " + name + " failed"));
    }

    public int getApplicationCode()
    {
        return( applicationCode);
    }

    public void done()
    {
        fields = new Hashtable<>();
    }
}
