// Stand-in for the remote-service client library: a call that failed.
package bea.jolt;

public class ServiceException extends JoltException
{
    public ServiceException( int errno, String msg)
    {
        super( errno, msg);
    }

    public Object getObject()
    {
        return( null);
    }

    public int getErrorDetail()
    {
        return( 0);
    }

    public String getStringErrorDetail()
    {
        return( null);
    }
}
