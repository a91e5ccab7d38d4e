package kodo.datacache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In-memory {@link QueryCache}; the default of kodo.QueryCache.
 */
public class QueryCacheImpl
    implements QueryCache
{
    private final Map _results = new HashMap();

    public synchronized List get(QueryKey key) {
        return (List) _results.get(key);
    }

    public synchronized void put(QueryKey key, List oids) {
        _results.put(key, oids);
    }

    public synchronized void classesChanged(Collection classes) {
        for (Iterator itr = _results.keySet().iterator(); itr.hasNext();)
            if (((QueryKey) itr.next()).changeInvalidatesQuery(classes))
                itr.remove();
    }
}
