package bea.jolt.pool.asp;

import bea.jolt.pool.Result;

/**
 *
 * AspResult class can be used to return data from server to ASP.
 * <p>It maintains a set of typed values indexed by name or number.
 * The contained values are normally the result of some server process.</p>
 */
public class AspResult extends Result
{
    /**
     * Upper-case hex digits indexed by a 4-bit value.
     */
    private static char[] Hex = { '0', '1', '2', '3', '4', '5', '6', '7',
                                  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    public AspResult( int size )
    {
        super( size );
    }
    
    
    /**
     * Byte-array values come back as two hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF".
     * Other values use toString(), and a null value yields null.
     */
    public String getValueByIndex (String name, int index, String fault)
    {
        Object value;
        
        value = getValue (name, index, fault);
        
        if (value == null)
            return null;
            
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
     * Returns the fault array unless the stored value is a byte array.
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
    
    /**
     *
     * Sets the value of the named field at the given index.
     * The value should be set to match the type expected by the field map.
     */
    public void setValueByIndex (String name, int index, String value)
    {
        super.setValue(name, index, value);
    }

    
    /**
     *
     * Returns true if no error.
     *
     */
    public boolean noError()
    {
        // errtype 0 means no error, 1 an application error and 2 a system error; the three tests
        // below rely on these codes.
        return(errtype == 0);
    }

    /**
     *
     * Returns true if the error is an application-specific error.
     *
     */
    public boolean applicationError()
    {
        return(errtype == 1);
    }

    /**
     *
     * Returns true if the error is a system-provided error.
     *
     */
    public boolean systemError()
    {
        return(errtype == 2);
    }

    /**
     *
     * Returns a indication of the nature of the error.
     *
     */
    public int getError()
    {
        return(errno);
    }

    /**
     *
     * Returns a application-specific value that further describes the error,
     * if the nature of the error is an application-specific error.
     *
     */
    public int getApplicationCode()
    {
        return(applicationCode);
    }

    /**
     *
     * Returns a string-version of the error identifier returned by getError().
     *
     */
    public String getStringError()
    {
        return(errmsg);
    }

    /**
     *
     * Returns a string-version of the error identifier returned by getErrorDetail(),
     * if the error identifier returned by getError() indicates a system error.
     *
     */
    public String getStringErrorDetail()
    {
        return(detailErrmsg);
    }

    /**
     *
     * Returns the a detailed error condition identifier.
     *
     */
    public int getErrorDetail()
    {
        return(detailErrno);
    }
}
