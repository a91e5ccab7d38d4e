package kodo.datacache;

import java.util.Collection;
import java.util.List;

/**
 * In-memory {@link QueryCache}; the default of kodo.QueryCache.
 */
public class QueryCacheImpl
    implements QueryCache
{
    public List get(QueryKey key) {
        throw new UnsupportedOperationException("#7");
    }

    public void put(QueryKey key, List oids) {
        throw new UnsupportedOperationException("#7");
    }

    public void classesChanged(Collection classes) {
        throw new UnsupportedOperationException("#7");
    }
}
