// Stand-in for the remote-service client library: service definitions, asked of the listener once.
package bea.jolt;

import java.util.HashMap;
import java.util.Map;

public class JoltRepository
{
    private final JoltSession session;
    private Map<String, JoltDefinition> cache = new HashMap<>();

    JoltRepository( JoltSession session)
    {
        this.session = session;
    }

    // null for a service the listener lacks
    public JoltDefinition getDefinition( String kind, String name)
    {
        synchronized( cache)
        {
            if( !cache.containsKey( name))
                cache.put( name, (JoltDefinition) session.request( "DEF", name)[ 1]);
            return( cache.get( name));
        }
    }

    public void shareCache( JoltRepository other)
    {
        cache = other.cache;
    }
}
