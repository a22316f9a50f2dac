// Stand-in for the remote-service client library: the settings of a session.
package bea.jolt;

import java.util.Hashtable;

public class JoltSessionAttributes
{
    private final Hashtable values = new Hashtable();

    public void setString( String name, String value)
    {
        values.put( name, value);
    }

    public void setInt( String name, int value)
    {
        values.put( name, Integer.valueOf( value));
    }

    public int getIntDef( String name, int fault)
    {
        Object value = values.get( name);
        return( (value instanceof Integer) ? ((Integer) value).intValue() : fault);
    }

    String getString( String name)
    {
        return( (String) values.get( name));
    }
}
