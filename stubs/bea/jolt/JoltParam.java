// Stand-in for the remote-service client library: one parameter of a service definition.
package bea.jolt;

import java.io.Serializable;

public class JoltParam implements Serializable
{
    private final String name;
    private final int type;       // 0 short, 1 int, 2 byte, 3 float, 4 double, 5 string, 6 carray
    private final int access;     // 2 input, 1 output, 3 both
    private final int maxOccurrence;  // 0 unbounded
    private final int maxLength;

    JoltParam( String name, int type, int access, int maxOccurrence, int maxLength)
    {
        this.name = name;
        this.type = type;
        this.access = access;
        this.maxOccurrence = maxOccurrence;
        this.maxLength = maxLength;
    }

    public String getName()
    {
        return( name);
    }

    public int getType()
    {
        return( type);
    }

    public int accessType()
    {
        return( access);
    }

    public int getMaxOccurrence()
    {
        return( maxOccurrence);
    }

    public int getMaxLength()
    {
        return( maxLength);
    }
}
