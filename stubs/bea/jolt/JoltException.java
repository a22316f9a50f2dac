// Stand-in for the remote-service client library: the base of its failures.
package bea.jolt;

public class JoltException extends RuntimeException
{
    private final int errno;

    public JoltException( int errno, String msg)
    {
        super( msg);
        this.errno = errno;
    }

    public int getErrno()
    {
        return( errno);
    }
}
