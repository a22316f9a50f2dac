package bea.jolt.pool;

import bea.jolt.SecurityContext;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SessionPoolManager holds onto SessionPool objects and maps them via names. 
 */

public class SessionPoolManager extends Hashtable
{
    /**
     * Name of the most recently created pool, with null already mapped to SHARED_SESSION;
     * createSession does not update it.
     */
    public String poolName;
    public static SessionPoolManager poolmgr;
  
    public final static String  VERSION       = "@(#) Jolt 1.2";
    /**
     * Key under which a null pool name is stored and looked up. Every method here maps null to it
     * except createSession, which rejects a null name.
     */
    private final static String  SHARED_SESSION   = ".NONAME";

    public SessionPoolManager( )
    {
        super( 10);
    }

    public final void done()
    {
        // Stops every registered pool but leaves each in the table, so nothing is removed while
        // the keys are enumerated.
        for( Enumeration enumeration = keys(); enumeration.hasMoreElements(); )
            stopSessionPool( (String)enumeration.nextElement());
    }

    /**
     * Populates the SessionPool cache.  Initializes the pool with the specified
     * number of connection to a Jolt Server or alternate address list.
     *    
     * @param addrs 	The server address to which to connection for the pool.  If 
     *                  null is passed, this function returns 0
     * @param foaddrs   A list of alternate server addresses to attempt to
     *                  connect to when the primary Servers are not reachable.
     * @param minConns 	The initial number of connection that this pool is to 
     *                  establish.
     * @param maxConns 	The maximum number of connection this pool is allowed to 
     *                  establish.
     * @param usr  		See UserInfo class
     * @param poolName 	The name to use when retrieving the pool from the 
     *                  SessionPoolManager.
     * return 0 if no connections could be made
     */
    public final int createSessionPool( String addrs[], String foaddrs[],
                                        int minConns, int maxConns, UserInfo usr, 
                                        String poolName)
    {
         return( createSessionPool( addrs, foaddrs, minConns, maxConns, usr, 
                    poolName, false, null));
    }

    /**
     * Populates the SessionPool cache.  Initializes the pool with the specified
     * number of connection to a Jolt Server or alternate address list that can
     * propagate SecurityContext.
     *    
     * @param addrs        The server address to which to connection for the pool.   If
     *                         null is passed, this function returns 0
     * @param foaddrs        A list of alternate server addresses to attempt to
     *                         connect to when the primary Servers are not reachable.
     * @param minConns     The initial number of connection that this pool is to
     *                         establish.
     * @param maxConns     The maximum number of connection this pool is allowed to
     *                         establish.
     * @param usr              See UserInfo class
     * @param poolName     The name to use when retrieving the pool from the
     *                         SessionPoolManager.
     * @param propagateSecCtxt    A boolean to specify if the SecurityContext is propogated
     * @param SecCtxtClass        This is a class that must implement the SecurityContext
     *                                interface.  The getRealmName and getUsrName can be implemented in
     *                                this class and the SessionPool will access this class when ever it
     *                                needs the user information.
     * return 0 if no connections could be made
     */


    public final int createSessionPool( String addrs[], String foaddrs[],
                                        int minConns, int maxConns, UserInfo usr,
                                        String poolName, boolean propagateSecCtxt, 
                                        SecurityContext SecCtxtClass)
    {
        // validate parameters
        if( addrs == null)
            return( 0); 

        // Conditional substitution for anonymous shared SessionPool
        if (poolName == null)
            poolName = SHARED_SESSION;
        // Pools made here always have keep-alive on, so dead slots are reconnected on demand. put
        // replaces any pool already under this name without stopping it. The new pool is
        // registered even when none of its connections came up and 0 is returned.
        this.poolName = poolName;

        // Allocate a SessionPool object for poolName name
        SessionPool pool = newSessionPool( poolName, addrs, foaddrs,
                                           minConns, maxConns, usr, true, 
                                           propagateSecCtxt, SecCtxtClass);

        // Add sessionPool to list
        put( poolName, pool);

        // return number of connections made during creation
        return( pool.numConnections());
    }


    /**
     * Allows to add dedicated session into hashtable of the SessionPoolManager.
     * This call does not create a pool, but rather does create a single 
     * dedicated session that is represented by SessionPool object.
     * The session is removed from the manager when it is disconnected.
     *
     * @param addrs        The server address or alternate addresses to which to connection for the session.   If
     *                     null is passed, this function returns 0
     * @param usr              See UserInfo class
     * @param sessName     The name of the dedicated session to be added.
     * return 0 if no session could be made
     */ 
    public final int createSession( String addrs[], UserInfo usr, String sessName)
    {
       // Check parameters
       if( ((addrs == null)  || (sessName == null)))
           return( 0);

       // Allocate a SessionPool object for sessionName 
       // room for one dedicated session and no pool (min=1,max=1)
       SessionPool session = newSessionPool( sessName, addrs, null,
                                             1, 1, usr, false, false, null);
       // Dedicated session: one slot, no fail-over addresses and keep-alive off, so once its
       // connection dies it is never re-established.
       // Add sessionPool to list
       put( sessName, session);

       // On disconnect the handler removes whatever entry is registered under this name at that
       // time.
       session.setDisconnectHandler( new DisconnectHandler()
       {
           public void onDisconnect()
           {
               SessionPoolManager.this.remove( sessName);
           }
       });
 
       // return number of connections made during creation (should be 1)
       return( session.numConnections());
    }

    /**
     * Suspends or resumes a pool without removing it from the cache.
     *
     * @param poolName The name of the pool to be suspended or resumed.
     * @param yes      true to suspend the pool, false to resume it.
     */

    public final void suspendSessionPool( String poolName, boolean yes)
    {
        // pool to suspend
        SessionPool pool;

        // Validate pool name
        if( poolName == null)
            poolName = SHARED_SESSION;

        // If pool exists then suspend or resume it
        if ((pool = (SessionPool) get( poolName)) != null)
        {
            // Only the pool's flag changes; connections stay open and the pool stays registered.
            pool.suspend( yes);
        }
    }

    /**
     * Stops a pool without removing it from the cache.
     * This method has the same effect as removeSessionPool() except that the pool is 
     * not unregistered and remains in the PoolManager.
     *
     * @param poolName The name of the pool to be stopped.
     */

    public final void stopSessionPool( String poolName)
    {
        // pool to stop
        SessionPool pool;
        int idx;

        // Validate pool name
        if( poolName == null)
            poolName = SHARED_SESSION;

        // If pool exists then stop it
        if ((pool = (SessionPool) get( poolName)) != null)
        {
            Connection jolt;
            // Terminates every slot, dead or alive, from the last down. The pool stays registered
            // and can still be handed out by getSessionPool.
            for( idx = pool.getMaxConnections(); --idx >= 0; )
            {
                // disconnect it
                if ((jolt = pool.getConnection( idx)) != null)
                    jolt.terminate();
            }
        }
    }

    /**
     * Removes a pool from the cache.
     * All connections are closed and the SessionPool object is released
     * from the PoolManager.
     *
     * @param poolName The name of the pool to be terminated; unregistered from
     *                 the SessionPoolManager.
     */
    public final void removeSessionPool( String poolName)
    {
        // pool to remove
        SessionPool pool;
        int idx;

        // Validate pool name
        if( poolName == null)
            poolName = SHARED_SESSION;

        // If pool exists then remove it
        if ((pool = (SessionPool) remove( poolName)) != null)
        {
            // remove() both unregisters and returns the pool, so an unregistered name does
            // nothing.
            Connection jolt;
            for( idx = pool.getMaxConnections(); --idx >= 0; )
            {
                // disconnect it
                if ((jolt = pool.getConnection( idx)) != null)
                    jolt.terminate();
            }
        }
    }

    /**
     * Provides access to an existing SessionPool object.
     * @param poolName 	The name of the pool to be returned.   If not found a
     *              	null reference is returned; null selects the shared pool.
     */
    public final SessionPool getSessionPool( String poolName)
    {
        if( poolName == null)
          poolName = SHARED_SESSION;

        return( (SessionPool) get( poolName));
    }

    /**
     *
     * Create the session pool
     *
     * @param poolName	   The name to use when retrieving the pool from the 
     *                         SessionPoolManager.
     * @param addrs        The server address to which to connection for the pool.
     * @param foaddrs     A list of alternate server addresses to attempt to
     *                         connect to when the primary Servers are not reachable.
     * @param minConns     The initial number of connection that this pool is to 
     *                         establish.
     * @param maxConns     The maximum number of connection this pool is allowed to 
     *                         establish.
     * @param usr              See UserInfo class
     * @param keepalive        Whether dead connections are re-established.
     * @param propagateSecCtxt	 A boolean to specify if the SecurityContext is propogated
     * @param SecCtxtClass	 This is a class that must implement the SecurityContext
     *				 interface.  The getRealmName and getUsrName can be implemented in
     *                           this class and the SessionPool will access this class when ever it
     *                           needs the user information.
     * return the new SessionPool
     */

    protected SessionPool newSessionPool( String poolName, String addrs[], String foaddrs[], 
                 int minConns, int maxConns,
                 UserInfo usr, boolean keepalive, 
                 boolean propagateSecCtxt, SecurityContext SecCtxtClass) 
    {
        // Both create methods build pools through this method, so a subclass can override it to
        // supply its own SessionPool.
        return( new SessionPool( poolName, addrs, foaddrs,
                 minConns, maxConns, usr, keepalive,
                 propagateSecCtxt, SecCtxtClass));
    }

    /**
     * Logs a message to standard error.
     */
    protected void log( String msg)
    {
        System.err.println( msg);
    }
 
}
