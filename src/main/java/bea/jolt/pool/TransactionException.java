package bea.jolt.pool;

/**
 * A transaction could not be started, or failed.
 */
public class TransactionException extends RuntimeException
{
    public TransactionException( String msg, Throwable cause)
    {
        super( msg, cause);
    }

    public TransactionException( int errno, String msg, Throwable cause)
    {
        super( msg, cause);
    }
}
