package bea.jolt.pool.asp;

import bea.jolt.SecurityContext;
import bea.jolt.pool.DataSet;
import bea.jolt.pool.Result;
import bea.jolt.pool.SessionPool;
import bea.jolt.pool.Transaction;

public class AspSessionPool extends SessionPool
{
    /**
     * Package-private: pools are built through AspSessionPoolManager.newSessionPool.
     */
    AspSessionPool (String poolName, String[] addrs, String[] foaddrs, int minConns,
                    int maxConns, bea.jolt.pool.UserInfo usr, boolean keepalive, boolean propagateSecCtxt,
                    SecurityContext SecCtxtClass)
    {
        super (poolName, addrs, foaddrs, minConns, maxConns, usr, keepalive, propagateSecCtxt, SecCtxtClass);
    }

    /**
     * Call a service, using parameters from the current HTTP request as
     * input when no bindings are given. Forwards the call to
     * SessionPool.call().
     * <P>
     * Overrides the supertype method.
     * @param service service to be called
     * @param bindings bindings for the service's request buffer, or null
     *                 if the HTTP request parameters are to be sent instead
     * @param ti transaction to contain the call - null is allowed here
     * @return data returned in the service's reply buffer
     */
    public Result call (String service, String[] bindings, Transaction ti)
    {
        if (bindings != null)
        {
            return super.call (service, bindings, ti);
        }
        else
        {
            // Import HTTP parameters as bindings.
            AspDataSet args;

            // A fresh data set is built on every call, so each call sees only the current
            // request's fields.
            args = new AspDataSet ();
            args.importRequest();
            return super.call (service, args, ti);
        }
    }

    /**
     * Call a service, using values in the specified DataSet
     * object or a default DataSet consisting of parameters from the current
     * HTTP request.
     * <P>
     * This method allows the caller to call the DataSet version of call()
     * by passing a null parameter.
     * @param service service to be called
     * @param args data for the service request buffer, or null if the buffer
     *             is to be a default DataSet containing HTTP request parameters
     * @param ti transaction to contain the call - null is allowed here
     * @return data returned in the service reply buffer
     */
    public Result callEx (String service, AspDataSet args, Transaction ti)
    {
        // Unlike call(), this always goes through the DataSet form of SessionPool.call, even when
        // the caller supplies the arguments.
        if (args != null)
        {
            return super.call (service, args, ti);
        }
        else
        {
            // Import HTTP parameters as bindings.
            AspDataSet tempArgs;

            tempArgs = new AspDataSet ();
            tempArgs.importRequest();
            return super.call (service, tempArgs, ti);
        }
    }

    /**
     * These factory overrides make the pool hand out AspDataSet and AspResult objects.
     * AspTemplate.process casts to exactly these two types.
     */
    protected DataSet newDataSet (int size, boolean responses)
    {
        return new AspDataSet (size, responses);
    }
    
    protected Result newResult (int size)
    {
        return new AspResult (size);
    }
}
