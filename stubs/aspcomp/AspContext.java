// Stand-in for the web-page host's API: the current request and response. The host itself is
// not rebuilt; whoever plays it (example/Page, a test) sets them with set().
package aspcomp;

public class AspContext
{
    private static Request request;
    private static Response response;

    public static void set( Request req, Response resp)
    {
        request = req;
        response = resp;
    }

    public static Request getRequest()
    {
        return( request);
    }

    public static Response getResponse()
    {
        return( response);
    }
}
