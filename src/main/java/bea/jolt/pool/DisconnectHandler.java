package bea.jolt.pool;

/**
 * Told when a session's connection to the server is lost.
 */
public interface DisconnectHandler
{
    void onDisconnect();
}
