// Stand-in for the remote-service client library: a transaction on a session's listener.
package bea.jolt;

public class JoltTransaction
{
    final Integer id;
    private final JoltSession session;

    public JoltTransaction( int timeout, JoltSession session, String user, String realm)
    {
        this.session = session;
        id = (Integer) check( session.request( "BEGIN", timeout, user, realm))[ 1];
    }

    public JoltSession getSession()
    {
        return( session);
    }

    // after the timeout has run out the transaction is rolled back and this fails with errno 1
    public void commit()
    {
        check( session.request( "COMMIT", id));
    }

    public void rollback()
    {
        check( session.request( "ROLLBACK", id));
    }

    private static Object[] check( Object[] reply)
    {
        int errno = (Integer) reply[ 0];

        if( errno != 0)
            throw( new TransactionException( errno, "Transaction failed"));
        return( reply);
    }
}
