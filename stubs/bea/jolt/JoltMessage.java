// Stand-in for the remote-service client library: a message of a service, each name holding its
// occurrences in order.
package bea.jolt;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JoltMessage implements Message
{
    protected JoltDefinition definition;
    protected Hashtable<String, Vector<Object>> fields = new Hashtable<>();

    public JoltDefinition getDefinition()
    {
        return( definition);
    }

    public Enumeration getNames()
    {
        return( fields.keys());
    }

    public int getOccurrenceCount( String name)
    {
        Vector<Object> slot = fields.get( name);
        return( (slot == null) ? 0 : slot.size());
    }

    private void add( String name, Object value)
    {
        fields.computeIfAbsent( name, n -> new Vector<>()).addElement( value);
    }

    // the occurrence, or fault where it is missing or null
    private Object get( String name, int index, Object fault)
    {
        Vector<Object> slot = fields.get( name);
        Object value = (slot == null || index < 0 || index >= slot.size()) ? null : slot.elementAt( index);
        return( (value == null) ? fault : value);
    }

    public void addShort( String name, short value) { add( name, value); }
    public void addInt( String name, int value) { add( name, value); }
    public void addByte( String name, byte value) { add( name, value); }
    public void addFloat( String name, float value) { add( name, value); }
    public void addDouble( String name, double value) { add( name, value); }
    public void addString( String name, String value) { add( name, value); }

    public void addBytes( String name, byte[] value, int len)
    {
        add( name, (value == null) ? new byte[ 0] : Arrays.copyOf( value, len));
    }

    public short getShortItemDef( String name, int index, short fault) { return( ((Number) get( name, index, fault)).shortValue()); }
    public int getIntItemDef( String name, int index, int fault) { return( ((Number) get( name, index, fault)).intValue()); }
    public byte getByteItemDef( String name, int index, byte fault) { return( ((Number) get( name, index, fault)).byteValue()); }
    public float getFloatItemDef( String name, int index, float fault) { return( ((Number) get( name, index, fault)).floatValue()); }
    public double getDoubleItemDef( String name, int index, double fault) { return( ((Number) get( name, index, fault)).doubleValue()); }
    public String getStringItemDef( String name, int index, String fault) { return( (String) get( name, index, fault)); }
    public byte[] getBytesItemDef( String name, int index, byte[] fault) { return( (byte[]) get( name, index, fault)); }
}
