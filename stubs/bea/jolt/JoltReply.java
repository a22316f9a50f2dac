// Stand-in for the remote-service client library: a reply, handed to JoltSession.onReply.
package bea.jolt;

public class JoltReply
{
    private final JoltMessage message;

    JoltReply( JoltMessage message)
    {
        this.message = message;
    }

    public Message getMessage()
    {
        return( message);
    }
}
