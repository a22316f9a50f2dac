package bea.jolt.pool;

/**
 * Receives the data of a reply from the server.
 */
public interface EventHandler
{
    void actionPerformed( Object source, Result result);
}
