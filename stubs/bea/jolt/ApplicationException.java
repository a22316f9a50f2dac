// Stand-in for the remote-service client library: a service that reported failure.
package bea.jolt;

public class ApplicationException extends ServiceException
{
    public ApplicationException( int errno, String msg)
    {
        super( errno, msg);
    }
}
