package bea.jolt.pool;

/**
 * The pool cannot serve the request: it is suspended or has no session available.
 */
public class SessionPoolException extends RuntimeException
{
    public SessionPoolException( String msg, Throwable cause)
    {
        super( msg, cause);
    }
}
