/*
 * Tests the session pool manager and its pools against a Listener that each test starts on its own
 * port, calling its TOUPPER, ECHO, GET, PUT and NOSUCH services. Each test builds pools through
 * createSessionPool, and most reach the pool through the pool helper, then check the Result
 * fields, transactions, pool control, per-connection counters and ServiceInfo descriptions. Errors
 * normally land in the Result; a manager whose pools answer useException true turns the same
 * failures into exceptions. The @After step shuts down whichever manager the field holds and then
 * closes the Listener.
 */
package bea.jolt.pool;

import static org.junit.Assert.*;

import bea.jolt.Listener;
import bea.jolt.SecurityContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PoolTest
{
    private Listener listener;
    private String[] addrs;
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh manager.
     */
    private SessionPoolManager manager = new SessionPoolManager();

    @Before
    public void start() throws Exception
    {
        listener = new Listener( 0);
        // The address is built from getPort, so no test depends on a fixed port number.
        addrs = new String[] { "//localhost:" + listener.getPort() };
    }

    @After
    public void stop() throws Exception
    {
        // The field is read here because a test may have swapped in a ThrowingManager, and that
        // manager's pools must be shut down too.
        manager.done();
        listener.close();
    }

    /**
     * Binds a free port and closes it again on return, giving an address where no Listener
     * answers; it is public so PageTest can use it.
     */
    public static String deadAddr() throws Exception
    {
        try( ServerSocket s = new ServerSocket( 0))
        {
            return( "//localhost:" + s.getLocalPort());
        }
    }

    /**
     * Every pool made here is named "p", takes no user info, and ignores the connection count that
     * createSessionPool returns.
     */
    private SessionPool pool( SessionPoolManager mgr, int min, int max)
    {
        mgr.createSessionPool( addrs, null, min, max, null, "p");
        return( mgr.getSessionPool( "p"));
    }

    /**
     * Each binding is "NAME=value"; a null transaction means the call runs outside any
     * transaction.
     */
    private static Result call( SessionPool pool, String svc, String... bindings)
    {
        return( pool.call( svc, bindings, null));
    }

    @Test
    public void poolsByCall() throws Exception
    {
        // The return value is the number of connections made, here the minimum of 2; the maximum
        // of 3 is kept apart, and a null pool name is accepted and found again by null.
        assertEquals( 2, manager.createSessionPool( addrs, null, 2, 3, null, null));
        assertEquals( 3, manager.getSessionPool( null).getMaxConnections());
        // Result values are Vectors of occurrences, which List.of can equal because List equality
        // compares elements.
        assertEquals( List.of( "A"), call( manager.getSessionPool( null), "TOUPPER", "STRING=a").get( "STRING"));
        // A dead address gives 0 connections, yet the pool is still registered under its name.
        assertEquals( 0, manager.createSessionPool( new String[] { deadAddr() }, null, 1, 2, null, "dead"));
        assertNotNull( manager.getSessionPool( "dead"));
        assertEquals( 0, manager.createSessionPool( null, null, 1, 2, null, "none"));
    }

    @Test
    public void failOverAddressesAreTriedInOrder() throws Exception
    {
        // The primary is dead, so the fail-over list is walked in order: the first entry is dead,
        // the second is live and fills the single slot.
        String[] fo = { deadAddr(), addrs[ 0], "//localhost:0" };
        assertEquals( 1, manager.createSessionPool( new String[] { deadAddr() }, fo, 1, 1, null, "fo"));
        assertEquals( addrs[ 0], manager.getSessionPool( "fo").getConnection( 0).getAddr());
    }

    @Test
    public void callWithBindingsSkipsBadEntries()
    {
        // The null entry, "junk" without '=' and NOPE, which TOUPPER does not take, are dropped;
        // only the first '=' splits, so "c=d" stays whole, and the two STRING entries become
        // occurrences 0 and 1.
        Result r = call( pool( manager, 1, 1), "TOUPPER", "STRING=ab", null, "junk", "NOPE=1", "STRING=c=d");
        assertEquals( List.of( "AB", "C=D"), r.get( "STRING"));
        assertEquals( Set.of( "STRING"), r.keySet());
        assertEquals( 0, r.errtype);
    }

    @Test
    public void callWithDataSetFromServiceInfo()
    {
        SessionPool pool = pool( manager, 1, 1);
        ServiceInfo put = new ServiceInfo();
        put.setName( "PUT");
        // The DataSet is keyed by the service's parameters: PUT gives KEY and VALUE, while GET
        // below gives KEY alone.
        DataSet args = put.getDataSet( pool);
        assertEquals( Set.of( "KEY", "VALUE"), args.keySet());
        args.setValue( "KEY", 0, "k");
        args.setValue( "VALUE", 0, "v");
        assertEquals( 0, pool.call( "PUT", args, null).errtype);

        ServiceInfo get = new ServiceInfo();
        get.setName( "GET");
        args = get.getDataSet( pool);
        assertEquals( Set.of( "KEY"), args.keySet());
        args.setValue( "KEY", 0, "k");
        assertEquals( "v", pool.call( "GET", args, null).getValue( "VALUE", null));
    }

    @Test
    public void errorsGoIntoTheResult()
    {
        SessionPool pool = pool( manager, 1, 1);
        // A missing key is an application error: errtype 1, errno 11 and application code 1.
        Result r = call( pool, "GET", "KEY=missing");
        assertEquals( 1, r.errtype);
        assertEquals( 11, r.errno);
        assertEquals( 1, r.applicationCode);

        // An unknown service is a system error, errtype 2 with errno 6, and it raises the
        // connection's error count to 1.
        r = call( pool, "NOSUCH");
        assertEquals( 2, r.errtype);
        assertEquals( 6, r.errno);
        assertEquals( 1, pool.getConnection( 0).getErrorCount());

        // A value that will not convert gives errno 100 with the bad binding in the message; the
        // error count stays at 1, and a busy count of 0 shows the connection was handed back.
        r = call( pool, "ECHO", "INT=x");
        assertEquals( 100, r.errno);
        assertTrue( r.errmsg, r.errmsg.contains( "INT=x"));
        assertEquals( 1, pool.getConnection( 0).getErrorCount());
        assertEquals( 0, pool.getConnection( 0).getBusyCount());
    }

    /**
     * Overrides the factory hook so that every pool this manager makes answers useException true
     * and throws instead of filling the Result.
     */
    static class ThrowingManager extends SessionPoolManager
    {
        protected SessionPool newSessionPool( String name, String[] a, String[] f, int min, int max,
                                              UserInfo usr, boolean keep, boolean prop, SecurityContext sc)
        {
            return( new SessionPool( name, a, f, min, max, usr, keep, prop, sc)
            {
                protected boolean useException()
                {
                    return( true);
                }
            });
        }
    }

    @Test
    public void errorsAsExceptionsWhenThePoolAsks()
    {
        // The field is reassigned so that @After shuts down this manager.
        SessionPool pool = pool( manager = new ThrowingManager(), 1, 1);
        try
        {
            call( pool, "GET", "KEY=missing");
            fail();
        }
        catch( ApplicationException ex)
        {
            // The exception carries the failed call's Result, with the same application code 1 the
            // non-throwing pool reports.
            assertEquals( 1, ((Result) ex.getObject()).applicationCode);
        }
        assertThrows( ServiceException.class, () -> call( pool, "NOSUCH"));
        // The conversion failure surfaces as the raw NumberFormatException, not wrapped in a
        // ServiceException.
        assertThrows( NumberFormatException.class, () -> call( pool, "ECHO", "INT=x"));

        pool.startTransaction( 10);
        // The pool's only connection is held by the open transaction, so a second start throws
        // here, where the default pool returns null.
        assertThrows( TransactionException.class, () -> pool.startTransaction( 10));
        // A suspended throwing pool refuses both calls and transactions with SessionPoolException.
        manager.suspendSessionPool( "p", true);
        assertThrows( SessionPoolException.class, () -> call( pool, "TOUPPER"));
        assertThrows( SessionPoolException.class, () -> pool.startTransaction( 10));
    }

    @Test
    public void transactionsCommitAndRollBack() throws Exception
    {
        SessionPool pool = pool( manager, 1, 1);
        Transaction tx = pool.startTransaction( 10);
        // The transaction holds the pool's single connection, so a second start gets null.
        assertTrue( pool.getConnection( 0).inTransaction());
        assertNull( pool.startTransaction( 10));
        // The PUT is visible inside the transaction, but a call outside it still finds the key
        // missing (errtype 1) until commit.
        assertEquals( 0, pool.call( "PUT", new String[] { "KEY=t", "VALUE=1" }, tx).errtype);
        assertEquals( List.of( "1"), pool.call( "GET", new String[] { "KEY=t" }, tx).get( "VALUE"));
        assertEquals( 1, call( pool, "GET", "KEY=t").errtype);
        assertEquals( 0, tx.commit());
        // A second commit on an ended transaction returns 9 rather than 0.
        assertEquals( 9, tx.commit());
        assertEquals( List.of( "1"), call( pool, "GET", "KEY=t").get( "VALUE"));

        tx = pool.startTransaction( 10);
        pool.call( "PUT", new String[] { "KEY=r", "VALUE=2" }, tx);
        // Rollback returns 0 and discards the PUT, so the key stays missing afterwards; a repeat
        // rollback gives 9 like a repeat commit.
        assertEquals( 0, tx.rollback());
        assertEquals( 9, tx.rollback());
        assertEquals( 1, call( pool, "GET", "KEY=r").errtype);
    }

    @Test
    public void transactionPastItsTimeoutFails() throws Exception
    {
        SessionPool pool = pool( manager, 1, 1);
        // A 1-second timeout and a 1.1-second sleep put the transaction past its limit, so the
        // call fails with errno 1, commit returns 1 and nothing is stored.
        Transaction tx = pool.startTransaction( 1);
        Thread.sleep( 1100);
        assertEquals( 1, pool.call( "PUT", new String[] { "KEY=late", "VALUE=1" }, tx).errno);
        assertEquals( 1, tx.commit());
        assertEquals( 1, call( pool, "GET", "KEY=late").errtype);
    }

    @Test
    public void poolControl()
    {
        SessionPool pool = pool( manager, 1, 2);
        // While suspended, calls and transaction starts return null; resuming makes calls work
        // again.
        manager.suspendSessionPool( "p", true);
        assertNull( call( pool, "TOUPPER", "STRING=a"));
        assertNull( pool.startTransaction( 10));
        manager.suspendSessionPool( "p", false);
        assertNotNull( call( pool, "TOUPPER", "STRING=a"));

        // Stopping closes every connection but keeps the pool registered, and the next call
        // reopens connection 0.
        manager.stopSessionPool( "p");
        assertEquals( 0, pool.numConnections());
        assertSame( pool, manager.getSessionPool( "p"));
        assertEquals( List.of( "A"), call( pool, "TOUPPER", "STRING=a").get( "STRING"));
        assertTrue( pool.getConnection( 0).isAlive());

        // Raising the maximum to 4 returns 4; lowering it to 3 returns -1, and slot 3 exists but
        // is not connected.
        assertEquals( 4, pool.setMaxConnections( 4));
        assertEquals( -1, pool.setMaxConnections( 3));
        assertFalse( pool.getConnection( 3).isAlive());

        // Removing unregisters the pool and closes its connections.
        manager.removeSessionPool( "p");
        assertNull( manager.getSessionPool( "p"));
        assertFalse( pool.getConnection( 0).isAlive());
    }

    @Test
    public void dedicatedSessionIsDroppedOnceItsConnectionIsLost() throws Exception
    {
        // createSession makes a one-connection session named "own"; once the Listener closes, the
        // call fails as a system error and the session is dropped from the manager.
        assertEquals( 1, manager.createSession( addrs, null, "own"));
        SessionPool session = manager.getSessionPool( "own");
        listener.close();
        assertEquals( 2, call( session, "TOUPPER", "STRING=a").errtype);
        assertNull( manager.getSessionPool( "own"));
    }

    @Test
    public void monitoring() throws Exception
    {
        // With a maximum of 2 and a minimum of 1, slot 1 exists but stays unconnected and slot 2
        // is null.
        SessionPool pool = pool( manager, 1, 2);
        long before = System.currentTimeMillis();
        call( pool, "TOUPPER", "STRING=a");
        Connection con = pool.getConnection( 0);
        assertTrue( con.isAlive());
        assertFalse( con.inTransaction());
        // After the call returns, use and busy counts are back to 0 while the request count shows
        // the one call made.
        assertEquals( 0, con.getUseCount());
        assertEquals( 0, con.getBusyCount());
        assertEquals( 1, con.getRequestCount());
        assertEquals( 0, con.getErrorCount());
        assertTrue( con.getAccessTime().getTime() >= before);
        assertEquals( addrs[ 0], con.getAddr());
        assertFalse( pool.getConnection( 1).isAlive());
        assertNull( pool.getConnection( 2));
    }

    @Test
    public void serviceDescription()
    {
        SessionPool pool = pool( manager, 1, 1);
        ServiceInfo info = new ServiceInfo();
        info.setName( "NOSUCH");
        // An unknown service gives -1, and labels and field names fall back to indexed forms:
        // "KEY[2]" and "KEY_2".
        assertEquals( -1, info.getDefinition( pool));
        assertEquals( "KEY[2]", info.getLabel( "KEY", 2));
        assertEquals( "KEY_2", info.getFieldName( "KEY", 2));

        info.setName( "GET");
        // For GET, KEY has a maximum count of 1, so the index is left out; OTHER is not a GET
        // parameter, keeps the indexed forms and has a maximum count of -1.
        assertEquals( 0, info.getDefinition( pool));
        assertEquals( "KEY", info.getLabel( "KEY", 2));
        assertEquals( "KEY", info.getFieldName( "KEY", 2));
        assertEquals( "OTHER[2]", info.getLabel( "OTHER", 2));
        assertEquals( "OTHER_2", info.getFieldName( "OTHER", 2));
        assertEquals( -1, info.getMaxCount( "OTHER"));
        assertEquals( 1, info.getMaxCount( "KEY"));
        assertEquals( 16, info.getDisplayLength( "KEY"));
        assertEquals( 32, info.getDisplayLength( "VALUE"));
        assertEquals( "String", info.getType( "KEY"));

        info = new ServiceInfo();
        info.setName( "TOUPPER");
        info.getDefinition( pool);
        assertEquals( "STRING[2]", info.getLabel( "STRING", 2));
        assertEquals( "STRING_2", info.getFieldName( "STRING", 2));
        // TOUPPER's STRING reports a maximum count of 0 and keeps the index in both forms.
        assertEquals( 0, info.getMaxCount( "STRING"));
    }

    @Test
    public void securityContextIsSentWithCallsAndTransactions()
    {
        // The anonymous context supplies only a user and a realm; the Listener's printed request
        // lines are checked for both.
        SecurityContext ctx = new SecurityContext()
        {
            public String getUsrName() { return( "alice"); }
            public String getRealmName() { return( "west"); }
        };
        manager.createSessionPool( addrs, null, 1, 1, null, "sec", true, ctx);
        SessionPool pool = manager.getSessionPool( "sec");
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard output is captured because the Listener reports each request there; the finally
        // block restores it even when a call throws.
        System.setOut( new PrintStream( seen, true));
        try
        {
            call( pool, "TOUPPER", "STRING=a");
            pool.startTransaction( 10).rollback();
        }
        finally
        {
            System.setOut( out);
        }
        assertTrue( seen.toString(), seen.toString().contains( "CALL TOUPPER user=alice realm=west"));
        assertTrue( seen.toString(), seen.toString().contains( "BEGIN user=alice realm=west"));
    }

    @Test
    public void parameterTypesAreConverted()
    {
        // Values are narrowed by wrapping: 70000 - 65536 = 4464 as a short, 300 - 256 = 44 as a
        // byte; "0aff1" gives bytes 0x0a = 10 and 0xff = -1, and the odd trailing digit is
        // dropped.
        Result r = call( pool( manager, 1, 1), "ECHO", "SHORT=70000", "INT=5", "BYTE=300", "FLOAT=1.5",
                         "DOUBLE=2.25", "STRING=s", "CARRAY=0aff1");
        assertEquals( (short) 4464, r.getValue( "SHORT", null));
        assertEquals( 5, r.getValue( "INT", null));
        assertEquals( (byte) 44, r.getValue( "BYTE", null));
        assertEquals( 1.5f, r.getValue( "FLOAT", null));
        assertEquals( 2.25, r.getValue( "DOUBLE", null));
        assertEquals( "s", r.getValue( "STRING", null));
        assertArrayEquals( new byte[] { 10, -1 }, (byte[]) r.getValue( "CARRAY", null));
    }
}
