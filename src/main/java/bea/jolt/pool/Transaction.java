package bea.jolt.pool;

import bea.jolt.JoltException;
import bea.jolt.JoltSession;
import bea.jolt.JoltTransaction;

/**
 * This object defines a transaction that can be managed and maintained
 * through the SessionPool. The environment for the transaction is based
 * on the session of the SessionPool that created it.
 */

public class Transaction  
{
      /**
       * Set to null once commit or rollback has run, whatever the outcome. The object is
       * single-use, and every later commit or rollback returns 9.
       */
      JoltTransaction   context;                  // transaction resource (JoltTransaction)
      private  boolean t_exception; // construct exceptions?

	/**
	 * Creates a new transaction for the specified SessionPool or 
         * Session Object within a SessionPool.
	 */
	Transaction( int timeout, JoltSession session, boolean exception)
		throws bea.jolt.TransactionException
	{
	    this( timeout, session, exception, null, null);
	}

	/**
	 * Creates a new transaction for the specified SessionPool or 
         * Session Object within a SessionPool.
	 */
	Transaction( int timeout, JoltSession session, boolean exception,
	     String userName, String realmName)
		throws bea.jolt.TransactionException
	{
            t_exception = exception;

            // If the JoltTransaction cannot be created, the constructor throws and no Transaction
            // exists.
            context = new JoltTransaction( timeout, session, userName, realmName);
	}

	/**
	 * Returns the Session Object on which the transaction was started.
	 */
	JoltSession getSession()
	{
             // After commit or rollback this always returns null.
             if( context == null)
                return( null);
             
             return( context.getSession());
	}

	/**
	 * Commits the current transaction.
	 * All Resource managers will be notified of the completion of the
         * transaction via the Two Phase Commit Protocol.
	 */
	public int commit()
		throws TransactionException
	{
		try
		{
                    // no active transaction
                    if( context == null)
                        return( 9);

                    context.commit();

                    return( 0);
		}
		catch( JoltException ex)
		{
                    // Any failure other than errno 1 is rolled back before being reported. If that
                    // rollback fails with exceptions on, its TransactionException propagates in
                    // place of the commit's.
                    if( ex.getErrno() != 1) 
                        rollback();

                    if( t_exception)
			throw( new TransactionException( ex.getErrno(), ex.getMessage(), ex));

		    return( ex.getErrno());
		}
		finally
		{
                    context = null;
		}
	}

	/**
	 * Rollsback the current transaction.
	 * All actions associated with the transaction are nullified.
	 */
	public int rollback()
		throws TransactionException
	{
		try
		{
                    // no active transaction
                    if( context == null)
                        return( 9);

                    context.rollback();

		    return( 0);
		}
		catch( JoltException ex)
		{
                    if( t_exception)
                             throw( new TransactionException( ex.getErrno(), ex.getMessage(), ex));

                    return( ex.getErrno());
		}
		finally
		{
                    context = null;
		}
	}
}
