package bea.jolt.pool;

/**

Purpose: Defines a class for passing authentication information to the 
server when establishing a session.

**/

public class UserInfo 
{
    /**
     * This package reads these fields directly when connecting. The setters store values as given,
     * without checks.
     */
    String u_username;
    String u_userpwd;
    String u_userrole;
    String u_appwd;
    int recv_timeout; 

    public void setUserName( String value)
    {
        u_username = value;
    }
    public void setUserPassword( String value)
    {
        u_userpwd = value;
    }
    public void setUserRole( String value)
    {
        u_userrole = value;
    }
    public void setAppPassword( String value)
    {
        u_appwd = value;
    }
    public void setRecvTimeout( int value)
    {
        recv_timeout = value;
    }
}
