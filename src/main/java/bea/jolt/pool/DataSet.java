package bea.jolt.pool;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Named values: each name maps to a Vector of its occurrences.
 */
public class DataSet extends Hashtable
{
    /**
     * true: importRequest takes every request field; false: only names already present.
     */
    protected boolean unrestricted;
    private boolean d_expanded;

    public DataSet()
    {
        this( 10);
    }

    public DataSet( int size)
    {
        super( size);
        unrestricted = true;
    }

    public DataSet( int size, boolean expanded)
    {
        super( size);
        d_expanded = expanded;
    }

    // true when every occurrence held is to be sent, name by name
    public boolean expanded()
    {
        return( d_expanded);
    }

    public Object getValue( String name, Object fault)
    {
        return( getValue( name, 0, fault));
    }

    // the occurrence, or fault where the name or the occurrence is missing or null
    public Object getValue( String name, int index, Object fault)
    {
        Vector slot = (Vector) get( name);

        if( slot == null || index < 0 || index >= slot.size() || slot.elementAt( index) == null)
            return( fault);

        return( slot.elementAt( index));
    }

    public void setValue( String name, int index, Object value)
    {
        Vector slot = (Vector) get( name);

        if( slot == null)
            put( name, slot = new Vector());

        if( index >= slot.size())
            slot.setSize( index + 1);

        slot.setElementAt( value, index);
    }
}
