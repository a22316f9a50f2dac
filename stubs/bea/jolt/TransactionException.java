// Stand-in for the remote-service client library: a transaction that failed.
package bea.jolt;

public class TransactionException extends JoltException
{
    public TransactionException( int errno, String msg)
    {
        super( errno, msg);
    }
}
