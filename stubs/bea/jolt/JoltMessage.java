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

    private Object get( String name, int index)
    {
        Vector<Object> slot = fields.get( name);
        return( (slot == null || index < 0 || index >= slot.size()) ? null : slot.elementAt( index));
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

    public short getShortItemDef( String name, int index, short fault)
    {
        Object v = get( name, index);
        return( (v == null) ? fault : ((Number) v).shortValue());
    }

    public int getIntItemDef( String name, int index, int fault)
    {
        Object v = get( name, index);
        return( (v == null) ? fault : ((Number) v).intValue());
    }

    public byte getByteItemDef( String name, int index, byte fault)
    {
        Object v = get( name, index);
        return( (v == null) ? fault : ((Number) v).byteValue());
    }

    public float getFloatItemDef( String name, int index, float fault)
    {
        Object v = get( name, index);
        return( (v == null) ? fault : ((Number) v).floatValue());
    }

    public double getDoubleItemDef( String name, int index, double fault)
    {
        Object v = get( name, index);
        return( (v == null) ? fault : ((Number) v).doubleValue());
    }

    public String getStringItemDef( String name, int index, String fault)
    {
        Object v = get( name, index);
        return( (v == null) ? fault : (String) v);
    }

    public byte[] getBytesItemDef( String name, int index, byte[] fault)
    {
        Object v = get( name, index);
        return( (v == null) ? fault : (byte[]) v);
    }
}
