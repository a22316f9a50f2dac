// Stand-in for the remote-service client library: the parameters of a service.
package bea.jolt;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class JoltDefinition implements Serializable
{
    private final List<JoltParam> params;

    JoltDefinition( JoltParam... params)
    {
        this.params = List.of( params);
    }

    // throws NoSuchFieldError for a name the service lacks
    public JoltParam getParam( String name)
    {
        for( JoltParam p : params)
            if( p.getName().equals( name))
                return( p);
        throw( new NoSuchFieldError( name));
    }

    public Enumeration getParams()
    {
        return( Collections.enumeration( params));
    }

    public int numParams()
    {
        return( params.size());
    }
}
