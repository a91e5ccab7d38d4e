package kodo.datacache;

import java.util.Collection;
import java.util.List;

/**
 * A cache of query results as lists of object ids, keyed by
 * {@link QueryKey}. The implementation of the kodo.QueryCache configuration
 * needs a public no-arg constructor.
 */
public interface QueryCache {

    /**
     * The cached object ids of the given query, or null.
     */
    public List get(QueryKey key);

    /**
     * Cache the object ids of the given query's result.
     */
    public void put(QueryKey key, List oids);

    /**
     * Drop every entry whose query reads instances of the given classes,
     * which have changed.
     */
    public void classesChanged(Collection classes);
}
