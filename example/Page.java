// Plays the web-page host for one request, then the page itself:
//   java -cp target/classes Page QUERY [FORM]
// The request's field SVC names the service; its other fields are sent to it, and the reply is
// shown through example/page.html.

import aspcomp.AspContext;
import aspcomp.Request;
import aspcomp.Response;

import bea.jolt.pool.DataSet;
import bea.jolt.pool.asp.AspPoolManagerConfig;
import bea.jolt.pool.asp.AspResult;
import bea.jolt.pool.asp.AspSessionPool;
import bea.jolt.pool.asp.AspSessionPoolManager;
import bea.jolt.pool.asp.Template;
import bea.jolt.pool.asp.TemplateData;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Sets up the stub request and response, starts the pool that example/pool.properties describes,
 * sends one call and fills the page template from the request and the reply.
 */
public class Page
{
    public static void main( String[] args)
    {
        // The path is URL-encoded because the stub Request decodes its server variables as
        // name=value&name=value text, so an '&' or '=' in the path would otherwise split the
        // field.
        String path = new File( "example/Page.asp").getAbsolutePath();
        Response response = new Response( System.out);

        // The query argument is required; a missing form argument gives null, which the stub reads
        // as a form with no fields.
        AspContext.set( new Request( args[ 0], (args.length > 1) ? args[ 1] : null,
                                     "PATH_TRANSLATED=" + URLEncoder.encode( path, StandardCharsets.UTF_8)),
                        response);

        AspPoolManagerConfig config = new AspPoolManagerConfig();
        Properties props = config.loadProperties( "example/pool.properties");
        String message = config.startup( props);
        // A message does not stop the page: startup also returns one when no connection could be
        // made, and a pool may still be registered.
        if( message != null)
            response.write( message + "\n");

        AspSessionPoolManager manager = config.getSessionPoolManager();
        AspSessionPool pool = (AspSessionPool) manager.getSessionPool( props.getProperty( "poolName"));
        if( pool == null)
            return;
        TemplateData data = new TemplateData();
        data.importRequest();

        // SVC occurrence 0 names the service, or null when the request lacks it; with null
        // bindings the pool sends the request's own fields, and a null result means no session
        // could be had.
        AspResult result = (AspResult) pool.callEx( data.getValueByIndex( "SVC", 0, null), null, null);
        if( result == null)
            response.write( "No sessions are available\n");
        else if( result.applicationError())
            response.write( "Application error " + result.getError() + ", code " + result.getApplicationCode() + "\n");
        else if( !result.noError())
            response.write( "System error " + result.getError() + ": " + result.getStringError() + "\n");

        // The template runs even after an error; a later data set wins for a name held by both, so
        // reply values replace request values.
        new Template().evalFile( "example/page.html", new DataSet[] { data, result });
        manager.done();
    }
}
