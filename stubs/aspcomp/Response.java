// Stand-in for the web-page host's API: the page's output, written to a stream.
package aspcomp;

import java.io.PrintStream;

public class Response
{
    private final PrintStream out;

    public Response( PrintStream out)
    {
        this.out = out;
    }

    public void write( String text)
    {
        out.print( text);
        out.flush();
    }
}
