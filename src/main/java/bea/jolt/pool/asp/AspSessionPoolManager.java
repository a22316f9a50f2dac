/*
 * Redirects System.err to a BEAWEB.log file in the directory of the .asp page being served, and
 * makes every pool it builds an AspSessionPool. The directory is PATH_TRANSLATED up to and
 * including its last backslash. If the file cannot be opened, System.err is left unchanged.
 */
package bea.jolt.pool.asp;

import aspcomp.AspContext;
import aspcomp.Request;

import bea.jolt.SecurityContext;
import bea.jolt.pool.SessionPool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class AspSessionPoolManager extends bea.jolt.pool.SessionPoolManager
{
    public AspSessionPoolManager()
    {
        Request request;
        FileOutputStream logFile;

        request = AspContext.getRequest();
        // For example, "C:\site\page.asp" gives "C:\site\BEAWEB.log". With no backslash,
        // lastIndexOf returns -1 and the name is just "BEAWEB.log".
        String translatedPath =
            request.getServerVariables().getString( "PATH_TRANSLATED" );
        // Add BEAWEB.log to the path-- write it to the same directory as the
        // .asp that calls it.
        String logFileName =  translatedPath.substring ( 0,
                translatedPath.lastIndexOf ( "\\" ) + 1 )
                .concat ( "BEAWEB.log" );

        try
        {
            logFile = new FileOutputStream ( logFileName );
        }
        catch (java.io.IOException ex)
        {
            // Error output stays on the default stream.
            return;
        }

        // setErr is process-wide, so all later error output goes to this file.
        System.setErr ( new PrintStream ( logFile ) );
    }

    protected final SessionPool newSessionPool(String poolName, String[] addrs, String[] foaddrs, int minConns, int maxConns, bea.jolt.pool.UserInfo usr, boolean keepalive, boolean propagateSecCtxt, SecurityContext SecCtxtClass)
    {
        return new AspSessionPool(poolName, addrs, foaddrs, minConns, maxConns, usr, keepalive, propagateSecCtxt, SecCtxtClass);
    }
}
