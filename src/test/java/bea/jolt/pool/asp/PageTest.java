/*
 * Tests the page-side classes by playing the host through the stub AspContext, with the page
 * output captured in a buffer. Each test sets a request, builds a pool through the properties
 * config or the local pool helper, and checks how request fields become call parameters, how
 * templates fill in tags, and how result values and errors read back. The Listener is started per
 * test, and @After shuts down the manager, closes the Listener and restores System.err.
 */
package bea.jolt.pool.asp;

import static org.junit.Assert.*;

import aspcomp.AspContext;
import aspcomp.Request;
import aspcomp.Response;

import bea.jolt.Listener;
import bea.jolt.pool.DataSet;
import bea.jolt.pool.ServiceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PrintStream err = System.err;
    private final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private Listener listener;
    private String addr;
    private AspSessionPoolManager manager;

    @Before
    public void start() throws Exception
    {
        listener = new Listener( 0);
        addr = "//localhost:" + listener.getPort();
        // Every test starts from an empty query and no form until it sets its own.
        request( "", null);
    }

    @After
    public void stop() throws Exception
    {
        if( manager != null)
            manager.done();
        listener.close();
        System.setErr( err);
    }

    // the page lies in folder/site, named with the host's backslashes
    private void request( String query, String form)
    {
        // Where '\' is no separator, "site\page.asp" is one file name, and the log test looks for
        // the log under the same "site\" prefix.
        String path = folder.getRoot() + "/site\\page.asp";
        AspContext.set( new Request( query, form, "PATH_TRANSLATED=" + URLEncoder.encode( path, StandardCharsets.UTF_8)),
                        new Response( new PrintStream( page, true)));
    }

    private AspSessionPool pool()
    {
        // The field is set so that @After shuts down this manager.
        manager = new SessionPoolManager();
        manager.createSessionPool( new String[] { addr }, null, 1, 1, null, "p");
        return( (AspSessionPool) manager.getSessionPool( "p"));
    }

    private File file( String name, String text) throws Exception
    {
        File f = new File( folder.getRoot(), name);
        Files.writeString( f.toPath(), text);
        return( f);
    }

    @Test
    public void poolFromPropertiesFile() throws Exception
    {
        // The address list has a space after its comma, which the split trims away; the first
        // address is dead, so the single minimum connection comes from the second.
        File props = file( "pool.properties", "poolName=web\naddrs=" + bea.jolt.pool.PoolTest.deadAddr() + ", " + addr + "\nminConns=1\nmaxConns=2\nuserName=bob\n");
        AspPoolManagerConfig config = new AspPoolManagerConfig();
        assertNull( config.startup( config.loadProperties( props.getPath())));
        manager = config.getSessionPoolManager();
        AspSessionPool pool = (AspSessionPool) manager.getSessionPool( "web");
        assertTrue( pool.getConnection( 0).isAlive());
        assertEquals( 2, pool.getMaxConnections());
    }

    @Test
    public void startupReportsAPoolWithoutConnection() throws Exception
    {
        AspPoolManagerConfig config = new AspPoolManagerConfig();
        // A missing file gives empty properties; with no poolName the message names pool null.
        Properties props = config.loadProperties( new File( folder.getRoot(), "missing").getPath());
        assertTrue( props.isEmpty());
        assertEquals( "No connection could be made to pool null", config.startup( props));
        manager = config.getSessionPoolManager();
        props.setProperty( "maxConns", "x");
        // A maxConns that does not parse comes back as the exception's message, not as a thrown
        // exception.
        assertEquals( "For input string: \"x\"", config.startup( props));
    }

    @Test
    public void callSendsTheRequestFields()
    {
        // A _n suffix on a field name gives occurrence n, form fields join query fields, and %26
        // decodes to '&', so STRING gets occurrences 0, 1 and 2.
        request( "STRING=ab&STRING_1=cd&SVC=TOUPPER", "STRING_2=e%26f");
        AspSessionPool pool = pool();
        // Null bindings make the pool send the request's fields, whether through call or callEx.
        AspResult r = (AspResult) pool.call( "TOUPPER", (String[]) null, null);
        assertEquals( "AB", r.getValueByIndex( "STRING", 0, null));
        assertEquals( "E&F", r.getValueByIndex( "STRING", 2, null));
        r = (AspResult) pool.callEx( "TOUPPER", null, null);
        assertEquals( "CD", r.getValueByIndex( "STRING", 1, null));
        // Explicit bindings replace the request fields, so only one STRING occurrence is sent.
        r = (AspResult) pool.call( "TOUPPER", new String[] { "STRING=x" }, null);
        assertEquals( 1, ((java.util.Vector) r.get( "STRING")).size());
    }

    @Test
    public void templatesFillInTheLastDataSetThatHoldsAName() throws Exception
    {
        TemplateData data = new TemplateData();
        data.setValueByIndex( "STRING", 0, "a<b");
        data.setValueByIndex( "STRING", 1, "b");
        data.setValueByIndex( "ONLY", 0, "o");
        AspResult result = new AspResult( 5);
        result.setValueByIndex( "STRING", 0, "X");
        DataSet[] sets = { data, null, result };
        // The template covers a found occurrence, an index with spaces, a name only the first set
        // holds, an unknown name, malformed tags and a tag left open at the end of a line.
        File t = file( "t.html", "<p><%=STRING%>|<%= STRING [1] %>|<%=ONLY%>|<%=NONE%>|<%=a b%>|<%=x[-1]%>|<%=open\n<%=STRING%>\n");

        assertEquals( 0, new Template().evalFile( t.getPath(), sets));
        // The result supplies STRING[0], but for index 1 the data set's "b" is used; unknown names
        // become empty, malformed or open tags stay verbatim, and the null entry is skipped.
        String expect = "<p>X|b|o||<%=a b%>|<%=x[-1]%>|<%=open\nX\n";
        assertEquals( expect, page.toString());

        page.reset();
        AspTemplate template = new AspTemplate();
        // Eval before any load returns -1.
        assertEquals( -1, template.eval( sets));
        assertEquals( 0, template.load( t.getPath()));
        assertEquals( 0, template.eval( new DataSet[] { data }));
        // With only the data set, STRING[0] is "a<b", and it is written HTML-escaped as "a&lt;b".
        assertEquals( expect.replace( "X", "a&lt;b"), page.toString());
        assertEquals( -1, template.evalFile( "missing.html", sets));

        page.reset();
        assertEquals( 0, template.load( file( "u.html", "é\n<%=ONLY%>\n").getPath()));
        // With null sets, tags are left as written, unlike an unknown name, which becomes empty;
        // the é comes back unchanged.
        assertEquals( 0, template.eval( null));
        assertEquals( "é\n<%=ONLY%>\n", page.toString());
    }

    @Test
    public void pageDataFromTheRequest()
    {
        request( "A=1&B_2=x&_5=y&C_x=z", "D=f");
        TemplateData data = new TemplateData();
        data.importRequest();
        assertEquals( "1", data.getValueByIndex( "A", 0, null));
        // B_2 becomes occurrence 2 of B, while "_5" and "C_x" stay whole because no name precedes
        // the underscore or the suffix is not a number.
        assertEquals( "x", data.getValueByIndex( "B", 2, null));
        assertEquals( "y", data.getValueByIndex( "_5", 0, null));
        assertEquals( "z", data.getValueByIndex( "C_x", 0, null));
        assertEquals( "f", data.getValueByIndex( "D", 0, null));
        assertEquals( "none", data.getValueByIndex( "B", 0, "none"));

        data.setBytesValueByIndex( "C", 0, new byte[] { 10, -1 });
        // Bytes read back as uppercase hex: 10 is "0A" and -1 is "FF"; a value stored as text
        // gives the fault for getBytes.
        assertEquals( "0AFF", data.getValueByIndex( "C", 0, null));
        assertArrayEquals( new byte[] { 10, -1 }, data.getBytesValueByIndex( "C", 0, null));
        assertNull( data.getBytesValueByIndex( "A", 0, null));

        request( "KEY=k&OTHER=o", null);
        ServiceInfo info = new ServiceInfo();
        info.setName( "GET");
        AspDataSet args = (AspDataSet) info.getDataSet( pool());
        // A DataSet from ServiceInfo is restricted, so importRequest takes only KEY, which GET
        // defines, and skips OTHER.
        args.importRequest();
        assertEquals( "k", args.getValueByIndex( "KEY", 0, null));
        assertFalse( args.containsKey( "OTHER"));
    }

    @Test
    public void resultDataAndErrors()
    {
        AspSessionPool pool = pool();
        AspResult r = (AspResult) pool.call( "ECHO", new String[] { "CARRAY=0aff", "INT=3" }, null);
        assertTrue( r.noError());
        // The byte result reads both as hex text and as bytes, and the INT comes back as the
        // string "3".
        assertEquals( "0AFF", r.getValueByIndex( "CARRAY", 0, null));
        assertArrayEquals( new byte[] { 10, -1 }, r.getBytesValueByIndex( "CARRAY", 0, null));
        assertEquals( "3", r.getValueByIndex( "INT", 0, null));

        r = (AspResult) pool.call( "GET", new String[] { "KEY=none" }, null);
        assertTrue( r.applicationError());
        assertEquals( 11, r.getError());
        assertEquals( 1, r.getApplicationCode());

        r = (AspResult) pool.call( "NOSUCH", new String[0], null);
        assertTrue( r.systemError());
        assertEquals( 6, r.getError());
        assertNotNull( r.getStringError());
    }

    @Test
    public void errorOutputGoesToTheLogBesideThePage() throws Exception
    {
        manager = new SessionPoolManager();
        // A dead address makes the pool log its connection failure; the flush pushes that text to
        // the file before it is read.
        manager.createSessionPool( new String[] { bea.jolt.pool.PoolTest.deadAddr() }, null, 1, 1, null, "p");
        System.err.flush();
        String log = Files.readString( new File( folder.getRoot(), "site\\BEAWEB.log").toPath());
        assertTrue( log, log.contains( "Unable to connect to primary server"));
    }
}
