/*
 * Lets ASP code read and write the values of a DataSet by name and index, and fills the set from
 * the current ASP request. getValueByIndex returns byte[] values as uppercase hex, two characters
 * per byte, and any other value through toString. importRequest reads the query string first and
 * then the form. For each key, stripIndex splits off a trailing "_N" index, and the value is
 * stored under the shortened name at that index. A key is kept only when unrestricted is set or
 * the shortened name is already a key.
 */
package bea.jolt.pool.asp;

import aspcomp.AspContext;
import aspcomp.Request;
import aspcomp.RequestDictionary;

import bea.jolt.pool.DataSet;

public class AspDataSet extends DataSet
{
    /**
     * Lookup table from a 4-bit value (0 to 15) to its uppercase hex digit.
     */
    private static char[] Hex = { '0', '1', '2', '3', '4', '5', '6', '7',
                                  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    public AspDataSet ()
    {
    }
    
    public AspDataSet (int size)
    {
        super (size);
    }
    
    protected AspDataSet (int size, boolean response)
    {
        super (size, response);
    }
    
    public String getValueByIndex (String name, int index, String fault)
    {
        Object value;
        
        value = super.getValue (name, index, fault);
        
        if (value == null)
            return null;
            
        // The & 0x000F masks are needed because each byte is sign-extended to an int before the
        // shift. For example, 0xA5 is -91: (-91 >>> 4) & 0xF gives 10 ('A') and -91 & 0xF gives 5,
        // so the result is "A5".
        if (value instanceof byte[])
        {
            // Convert to Hex
            byte[] b = (byte[]) value;
            StringBuffer s = new StringBuffer (b.length * 2);
            
            for (int c = 0; c < b.length; c++)
            {
                s.append (Hex[(b[c] >>> 4 ) & 0x000F]);
                s.append (Hex[b[c] & 0x000F]);
            }
            
            return s.toString();
        }
        else
            return value.toString();
    }
    
    /**
     * Any value that is not a byte[] yields fault, including a String value for the same field.
     */
    public byte[] getBytesValueByIndex (String name, int index, byte[] fault)
    {
        Object value;
        
        value = super.getValue (name, index, fault);
        
        if (value instanceof byte[])
            return (byte[]) value;
        else
            return fault;
    }
    
    public void setValueByIndex (String name, int index, String value)
    {
        super.setValue (name, index, value);
    }
    
    public void setBytesValueByIndex (String name, int index, byte[] value)
    {
        super.setValue (name, index, value);
    }
    
    public void importRequest()
    {
        Request request;
        RequestDictionary dict;
        // One-element array through which stripIndex hands back the parsed index.
        int[] idx = new int[1]; // Semantics are by-reference.
        
        request = AspContext.getRequest();
        dict = request.getQueryString();
        
        while (dict.hasMoreElements())
        {
            String key = (String) dict.nextElement(); // Must be String!
            String newName = stripIndex (key, idx);
            
            // Keys whose shortened name is not known to the set are dropped unless the set is
            // unrestricted.
            if (unrestricted || containsKey (newName))
                setValue (newName, idx[0], dict.getString (key)); // Must be String!
        }
        
        // Form fields are stored after the query string, through the same name and index handling.
        dict = request.getForm();
        
        while (dict.hasMoreElements())
        {
            String key = (String) dict.nextElement(); // Must be String!
            String newName = stripIndex (key, idx);

            if (unrestricted || containsKey (newName))
                setValue (newName, idx[0], dict.getString (key)); // Must be String!
        }
    }
    
    // This method's semantics are by-reference. idx[0] is the returned value.
    private static String stripIndex (String name, int[] idx)
    {
        int uscorePos;
        
        // For example, "qty_3" gives "qty" with index 3. A leading "_5" (underscore at position 0)
        // or "a_1x" (parseInt fails) keeps the whole name with index 0, and so does a suffix too
        // large for an int.
        if ((uscorePos = name.lastIndexOf ("_")) > 0 &&
            uscorePos + 1 < name.length() &&
            Character.isDigit (name.charAt (uscorePos + 1)))
        {
            try
            {
                idx[0] = Integer.parseInt (name.substring (uscorePos + 1));
                return name.substring (0, uscorePos);
            }
            catch (NumberFormatException ex)
            {
            }
        }
        
        // idx is reused across keys, so it has to be reset here or a stale index would carry over.
        idx[0] = 0;
        return name;
    }
}
