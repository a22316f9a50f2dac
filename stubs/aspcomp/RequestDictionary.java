// Stand-in for the web-page host's API: the fields of one part of a request, enumerated by name.
package aspcomp;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestDictionary implements Enumeration
{
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Iterator<String> names;

    RequestDictionary( String text)
    {
        for( String pair : (text == null) ? new String[ 0] : text.split( "&"))
        {
            int p = pair.indexOf( '=');
            // Here names are case-sensitive and repeats keep the last value; ASP ignores case and
            // joins repeats with commas.
            if( pair.length() > 0)
                fields.put( decode( (p < 0) ? pair : pair.substring( 0, p)), (p < 0) ? "" : decode( pair.substring( p + 1)));
        }
        names = fields.keySet().iterator();
    }

    private static String decode( String text)
    {
        return( URLDecoder.decode( text, StandardCharsets.UTF_8));
    }

    public boolean hasMoreElements()
    {
        return( names.hasNext());
    }

    public Object nextElement()
    {
        return( names.next());
    }

    public String getString( String name)
    {
        return( fields.get( name));
    }
}
