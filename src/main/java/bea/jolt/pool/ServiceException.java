package bea.jolt.pool;

/**
 * A call failed through communication or server problems.
 */
public class ServiceException extends RuntimeException
{
    public ServiceException( int errno, Object obj, String msg, int detailErrno, String detailMsg)
    {
        super( msg);
    }

    public ServiceException( String msg, Throwable cause)
    {
        super( msg, cause);
    }
}
