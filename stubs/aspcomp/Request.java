// Stand-in for the web-page host's API: a request, made from URL-encoded name=value&name=value
// text for its query string, form and server variables.
package aspcomp;

public class Request
{
    private final String query, form, serverVariables;

    public Request( String query, String form, String serverVariables)
    {
        this.query = query;
        this.form = form;
        this.serverVariables = serverVariables;
    }

    // each call enumerates the fields anew
    public RequestDictionary getQueryString()
    {
        return( new RequestDictionary( query));
    }

    public RequestDictionary getForm()
    {
        return( new RequestDictionary( form));
    }

    public RequestDictionary getServerVariables()
    {
        return( new RequestDictionary( serverVariables));
    }
}
