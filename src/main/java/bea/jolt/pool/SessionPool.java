package bea.jolt.pool;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltException;
import bea.jolt.JoltRepository;
import bea.jolt.JoltSession;
import bea.jolt.LockMonitor;
import bea.jolt.SecurityContext;

public class SessionPool extends Factory
{
    private static int LEAST_USE = 1;
    private static int NONTRAN_LEASTUSE = 0;
    private static int FIRST_ALIVE = -1; 
    private int     s_minCons;
    private int     s_maxCons;
    private UserInfo  s_usr;
    private Connection[]  s_cons;
    private String[]       s_addrs;
    private String[]       s_foaddrs;
    private boolean   s_keepAlive;
    private boolean   s_propSecCtxt;
    private SecurityContext   s_SecCtxtClass;
    private DisconnectHandler s_dischdlr;
    private boolean   s_suspended = false;
    private int       s_index;
    private int       s_curr;
    private LockMonitor  s_lock;         // private lock object

    private JoltRepository s_rep = null;  // shared local repository

    private String   s_poolname;

    protected SessionPool( String addrs[], String foaddrs[], int min_conns, int max_conns, 
                           UserInfo usr, boolean keep_alive)
    { 
        sessionPoolCreate( null, addrs, foaddrs, min_conns, max_conns, 
                           usr, keep_alive, false, null);
    }

    protected SessionPool( String pool, String addrs[], String foaddrs[], int min_conns, int max_conns,
                           UserInfo usr, boolean keep_alive, boolean propSecCtxt,
                           SecurityContext SecCtxtClass)
    {
        sessionPoolCreate( pool, addrs, foaddrs, min_conns, max_conns,
                           usr, keep_alive, propSecCtxt, SecCtxtClass);
    }

    private void sessionPoolCreate( String pool, String addrs[], String foaddrs[], int min_conns, int max_conns, 
                                    UserInfo usr, boolean keep_alive, 
                                    boolean propSecCtxt, SecurityContext SecCtxtClass)
    {
        s_poolname = pool;
        s_usr = usr;
        s_addrs = addrs;
        s_foaddrs = foaddrs;
        s_keepAlive = keep_alive;
        s_minCons = min_conns;
        s_maxCons = max_conns;
        s_propSecCtxt = propSecCtxt;
        s_SecCtxtClass = SecCtxtClass;

        s_lock = new LockMonitor();

        // One slot per allowed connection. The start index on the next line falls in
        // 0..addrs.length-1. For three addresses it is 0, 1 or 2, and for one address it is always
        // 0. An empty list can give -1, which is never read because estConnect's primary loop does
        // not run then.
        s_cons = new Connection[ max_conns];

        // assign a random connection to start with if more than one address exists

        s_index = Math.round((float)(Math.random() * (addrs.length - 1)));
        s_curr = 0;

        // One Connection object is reused for every failed attempt on a slot. A new one is made
        // only when the slot index advances, so every slot ends up holding a Connection object,
        // alive or not, and scans never meet null.
        Connection con = new Connection();
        con.setResultFactory( this);

        for( int i=0; i<max_conns; )
        {
            s_cons[ i] = con;

            /*
            * If you are below the min allowed connections 
            * and you cannot establish a connection to the
            * your primary or fail-over addresses, it is not usable.
            * Discard this connection and try again.
            */

            if ((i < min_conns) && (!estConnect( con).isAlive()))
            {
                // A failed attempt lowers the bar instead of advancing, so the same slot is
                // retried until i reaches the lowered minimum and is then kept unconnected.
                // Example: min 2, max 3, no server reachable. Slot 0 fails twice (min 2→1→0), then
                // all three slots are stored dead and the loop ends. s_minCons keeps the requested
                // value.
                min_conns--;
            }
            else
            {
                i++;
                con = new Connection();
                con.setResultFactory( this);
            }
        }
    }

    // old fashioned way to call service (arguments in an array).
    protected Result call( String service, String params[], 
                           Transaction trans)
                           throws SessionPoolException, ApplicationException, ServiceException, 
                                  TransactionException
    {
        // The Object cast selects the private call(String, Object, Transaction) rather than this
        // overload.
        return( call( service, (Object)params, trans));
    }

    // call the specified service
    public Result call( String service, DataSet params, Transaction trans)
                        throws SessionPoolException, ApplicationException, ServiceException,
                               TransactionException
    {
        return( call( service, (Object)params, trans));
    }

    // start a new transaction
    public Transaction startTransaction( int timeout) throws SessionPoolException,
                                         TransactionException
    {
        // With useException() false this returns null instead of throwing. That happens when
        // suspended, when no live connection is outside a transaction, or when the start fails; a
        // failed start is logged twice.
        String usrName = null, realmName = null;

        /*
        // the pool has been suspended; don't do anything.
        */

        if( s_suspended)
        {
            if( useException())
               throw( new SessionPoolException( 
                               "Session pool has been suspended", null));

            return( null);
        }

        /*
        // check to see if the SecurityContext is being propagated.  If so, pick 
        // up the parameters.
        */
                   
        if( s_propSecCtxt && s_SecCtxtClass != null)
        {
            usrName = s_SecCtxtClass.getUsrName();
            realmName = s_SecCtxtClass.getRealmName();
        }

        /*
         * A transaction must be started with a connection that is not in any
         * transaction.
         */

        synchronized( this)
        {
            // Holding the pool keeps selection and start together, so a concurrent startTransaction
            // cannot select between them. NONTRAN_LEASTUSE leaves busy counts alone, so nothing is
            // decremented here.
            Connection con;

            if( (con = selConnection( NONTRAN_LEASTUSE)) != null)
            {
                try
                {
                    return( con.startTransaction( timeout, usrName, realmName));
                }
                catch( JoltException ex)
                {
                    if( useException())
                        throw( new TransactionException( ex.getErrno(), ex.getMessage(), ex));
 
                    log( ex.toString());
                }
            }
        }

        if( useException())
            throw( new TransactionException( "No sessions are available", null));

        log( "Ca not start transaction; no sessions are available");

        return( null);
    }

    // set the maximum allowed SessionPool connection
    public synchronized int setMaxConnections( int maxConns)
    {
        // The pool only grows. An equal size is returned unchanged and a smaller one gives -1. New
        // slots hold unconnected connections, which selConnection connects later only when
        // keep-alive is on.
        if( s_cons.length == maxConns)
            return( maxConns);

        if( maxConns < s_cons.length)
            return( -1);

        synchronized( s_cons)
        {
            Connection[] cons = new Connection[ maxConns];

            // Existing connections are carried over as they are, with their sessions and busy
            // counts.
            System.arraycopy( s_cons, 0, cons, 0, s_cons.length);

            for( int i=s_cons.length; i<maxConns; i++)
            {
                Connection con;

                cons[i] = con = new Connection();
                con.setResultFactory( this);
            }

            s_cons = cons;
        }

        return( maxConns);
    }

    // return the maximum allowed jolt connections currently set
    public int getMaxConnections()
    {
        return( s_cons.length);
    }

    // check to see if the pool has been suspended
    public boolean isSuspended()
    {
        return( s_suspended);
    }

    // get the connection at a specific index of array
    public Connection getConnection( int index)
    {
        // Indexes at or past the end give null. A negative index raises
        // ArrayIndexOutOfBoundsException.
        if( index >= s_cons.length)
            return( null);

        return( s_cons[ index]);
    }

    // get the SessionPool name
    public String getPoolName()
    {
        return( s_poolname);
    }

    // returns the addr (server address) that is assigned to the SessionPool.
    public String[] getAppAddr()
    {
        return( s_addrs);
    }

    // returns the alternate/failover server addr that is assigned to the SessionPool.
    public String[] getFailOverAddr()
    {
        return( s_foaddrs);
    }

    // returns the minimum number of connection that is assigned to the SessionPool.
    public int getMinConn()
    {
        return( s_minCons);
    }

    // returns the user information that is assigned to the SessionPool.
    public UserInfo getUser()
    {
        return( s_usr);
    }

    // returns a boolean to let you know if the SecurityContext is propagated
    public boolean propagateSecurityContext()
    {
        return( s_propSecCtxt);
    }

    // get the SecurityContext instance assigned to the SessionPool
    public SecurityContext getSecurityContextClass()
    {
        return( s_SecCtxtClass);
    }

    /**
     * Shared body of the public call methods. Both selectors used here add one to the busy count.
     * Each successful selection is therefore balanced by exactly one decrement below, on return or
     * on a RuntimeException. This method declares no checked exceptions, so that catch covers
     * everything con.call can raise.
     */
    private Result call( String service, Object params, 
                         Transaction trans)
    {
        Connection con;
        Result result;
        String usrName = null, realmName = null;

        /*
        // the pool has been suspended; don't do anything.
        */

        if( s_suspended)
        {
            if( useException())
               throw( new SessionPoolException( 
                               "Session pool has been suspened", null));

            return( null);
        }

        /* 
        // If a transaction is given, then its session must be used to service
        // the request.
        */

        if( trans != null)
            con = selConnection( trans.getSession());
        else
            con = selConnection( LEAST_USE);

        // With a transaction, null also means its own connection has died; the call is never
        // rerouted to another connection.
        if( con == null)
        {
            if( useException())
                throw( new SessionPoolException( "No sessions are available", null));

	    return( null);
        }

        /*
        // check to see if the SecurityContext is being propagated.  If so, pick
        //  up the parameters.
        */

        if( s_propSecCtxt && s_SecCtxtClass != null)
        {
            usrName = s_SecCtxtClass.getUsrName();
            realmName = s_SecCtxtClass.getRealmName();
        }

        try
        {
            result = con.call( service, params, trans, usrName, realmName);
            con.addBusyCount( -1);

            return( result);
        }
        catch( RuntimeException ex)
        {
            con.addBusyCount( -1);
            throw ex;
        }
    }

    // get a service definition
    protected JoltDefinition getDefinition( String name)
    {
        Connection con;

        // FIRST_ALIVE may return a connection that is in a transaction and does not change busy
        // counts, so nothing needs releasing. The result is null only when nothing is alive and
        // nothing could be reconnected.
        if ((con = selConnection( FIRST_ALIVE)) == null)
            return( null);

        return( con.getSession().getRepository().getDefinition( "SVC", name));
    }

    protected DataSet newDataSet( int size, boolean fml)
    {
        return( new DataSet( size, fml));
    }

    protected Result newResult( int size)
    {
        return( new Result( size));
    }

    // log the exception 
    protected void log( String msg)
    {
        System.err.println( msg);
    }

    /**
     * is Keep Alive supported?
     */
    /*package private*/ boolean isKeepAlive()
    {
        return( s_keepAlive);
    }

    /**
     * return the number of underlying sessions that are alive
     */
    /*package local*/ int numConnections()
    {
        int num = 0;

        // Counts live sessions only, so the result ranges from 0 to the slot count.
        for( int i=0; i<s_cons.length; i++)
        {
            if( s_cons[ i].isAlive())
                num++;
        }

        return( num);
    }

    // suspend or resume session pool
    /*package local*/ void suspend( boolean yes)
    {
        // Only call and startTransaction check this flag; connections stay open while suspended.
        s_suspended = yes;
    }

    /**
     * establish a connection if not already.
     * Tries the primary addresses first, then the fail-over addresses.
     */
    /*package local*/ Connection estConnect( Connection con)
    {
        // Locking the connection stops two threads initialising it at once; the second finds it
        // alive and returns. The connection returned may still be dead, so callers check isAlive.
        synchronized( con)
        {
            // return immediately if connection is alive
            if( con.isAlive())
                return( con);

            // check through the entire addr list to come up with a good connection
            for( int i=0; i<s_addrs.length; i++)
            {
                String addr;

                // get the next addr from the pool
                synchronized( s_addrs)
                {
                    addr = s_addrs[ s_index];
                    if( ++s_index >= s_addrs.length)
                        s_index = 0;
                }
           
                try
                {
                    // A return of 0 is success. Any other value or an exception moves on to the
                    // next address.
                    if (con.init( addr, s_usr) == 0)
                    {
                        shareRepository( con);

                        return( con);
                    }
                }
                catch( Exception ex)
                {
                    log( "Unable to connect to primary server at " + addr);
                }
            }
            // Without fail-over addresses, a connection that no primary accepted is returned dead.
            if( s_foaddrs == null)
                return( con);

            /*
            // no primary connections available--now try the fail-over list
            */

            for( int i=0; i<s_foaddrs.length; i++)
            { 
                // Fail-over addresses are tried only after every primary failed, always from the
                // first and in order.
                try
                {
                    if (con.init( s_foaddrs[ i], s_usr) == 0)
                    {
                        shareRepository( con);

                        return( con);
                    }
                }
                catch( Exception ex)
                {
                    log( "Unable to connect to fail-over server at " + s_foaddrs[ i]);
                }
            }
            return( con);
        }
    }

    /*package local*/ void setDisconnectHandler( DisconnectHandler dischdlr)
    {
        s_dischdlr = dischdlr;
        for( int i=0; i<s_cons.length; i++)
            if( s_cons[ i].getSession() != null)
                s_cons[ i].setDisconnectHandler( dischdlr);
    }

    // share local Repository cache with con
    private void shareRepository( Connection con)
    {
        // The first connection to succeed supplies the repository; later ones share its cache
        // through shareCache.
        if( s_rep == null)
            s_rep = con.getSession().getRepository();
        else         
            con.getSession().getRepository().shareCache( s_rep);
    }

    /**
     * select a connection.
     * default: least-used connection.
     */
    private Connection selConnection( int type)
    {
        boolean locked = true;

        // locked records whether finally must still release s_lock. It is cleared when the lock is
        // dropped early, so the lock is never released twice.
        try
        {
            s_lock.getExclLock();

            // loop through the number of connections that exist in the pool
            int min = Integer.MAX_VALUE;
            Connection vacant = null;
            Connection con;
            Connection least_busy = null;

            for (int i=0; i<s_cons.length; i++)
            {
                con = s_cons[ i]; // iterate through all the connections.
    
                // mark the vacant slot for later use if keep-alive is set.
                if( !con.isAlive())
                {
                    // Only the first dead slot is remembered, so at most one reconnect is
                    // attempted per selection.
                    if( vacant == null)
                        vacant = con;

                    continue;
                }

                /*	
                * if the session pool connecton is marked "in transaction" it will
                * be skipped if NONTRAN_LEASTUSE was passed in.  
                */

                if( type == NONTRAN_LEASTUSE && con.inTransaction())
                  continue;

                /*
                * if FIRST_ALIVE was passed in, it means we don't need to spend
                * time checking to see who is the least busy.  We just need to
                * check and see if there is at least ONE available connection
                * accessible.  
                */

                if( type == FIRST_ALIVE)
                  return( con);

                /*
                * Since we now know that there is a connection available to be returned,
                * we can now check to see which connection is the least busy and return
                * to be used.
                */

                int bsy;

                // return the connection if it is vacant (not busy), and the return
                // type is not for FIRST_ALIVE connection
                if( (bsy = con.getBusyCount()) == 0)
                {
                   // vacant connection is found; increment busy count if type is LEAST_USE.
                   if( type == LEAST_USE)
                       con.addBusyCount( 1);

                   // A connection with no users wins at once and later slots are not examined, so
                   // idle connections are taken in array order.
                   return( con);
                }
    
                // note the connection with the least number of concurrent uses.
                if( bsy < min)
                {
                    // The strict comparison keeps the earliest of equally busy connections.
                    // Example: counts 2, 1, 1 select the second.
                    min = bsy;
                    least_busy = con;
                }
            }
     
            // none vacant; return least used connection

            if( least_busy != null)
            {
                if( type == LEAST_USE)
                    least_busy.addBusyCount( 1);

                // we don't need to hold lock anymore...
                s_lock.releaseLock();
                // The lock is dropped before reconnecting so a slow connect does not block other
                // selections. The reconnect's outcome is ignored; the caller gets least_busy
                // either way.
                locked = false;

                // see if we need to try re-establish a connection
                if( s_keepAlive && vacant != null)
                    estConnect( vacant);

                return( least_busy);
            }

            // No live candidate remains here. This also covers NONTRAN_LEASTUSE when every live
            // connection is in a transaction; a dead slot is then reconnected for it.
            if( !s_keepAlive || vacant == null)
                return( null);

            // This connect runs with the lock still held, so other selections wait for it.
            if( !estConnect( vacant).isAlive())
                return( null);

            // connection is now available, increment the busycount
            if( type == LEAST_USE)
                vacant.addBusyCount( 1);

            return( vacant);
        } 
        finally 
        {
            if( locked)
                s_lock.releaseLock();
        }
    }

    /**
     * select a connection for a particular session
     */
    private Connection selConnection( JoltSession session)
    {
        // Runs without s_lock and matches by session identity. A dead match gives null rather than
        // another connection. A live match gets one added to its busy count, which call later
        // takes off.
        for( int i=0; i<s_cons.length; i++)
        {
           Connection con = s_cons[ i];

           if( con.getSession() == session)
           {
               if( !con.isAlive())
                   return( null);

               con.addBusyCount( 1);

               return( con);
           }
        }
        return( null);
    }  
}
