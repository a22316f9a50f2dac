// Stand-in for the remote-service client library: the user and realm a pool propagates.
package bea.jolt;

public interface SecurityContext
{
    String getUsrName();

    String getRealmName();
}
