package kodo.datacache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import kodo.query.KodoQuerySPI;

/**
 * The cache key of one execution of a query: its candidate class and
 * subclass flag, filter, imports, declarations, ordering, result, unique
 * flag, access-path classes and parameter values. Positional values are
 * named in declaration order, so positional and named executions with the
 * same values give equal keys.
 */
public class QueryKey
    implements Serializable
{
    public QueryKey(KodoQuerySPI query) {
        throw new UnsupportedOperationException("#7");
    }

    public QueryKey(KodoQuerySPI query, Object p1) {
        throw new UnsupportedOperationException("#7");
    }

    public QueryKey(KodoQuerySPI query, Object p1, Object p2) {
        throw new UnsupportedOperationException("#7");
    }

    public QueryKey(KodoQuerySPI query, Object p1, Object p2, Object p3) {
        throw new UnsupportedOperationException("#7");
    }

    public QueryKey(KodoQuerySPI query, Map params) {
        throw new UnsupportedOperationException("#7");
    }

    public QueryKey(KodoQuerySPI query, Object[] params) {
        throw new UnsupportedOperationException("#7");
    }

    /**
     * Whether the query's result is a result list that can be cached; false
     * for unique, aggregate and candidate-collection queries.
     */
    public boolean isCacheable() {
        throw new UnsupportedOperationException("#7");
    }

    /**
     * Whether changes to instances of the given classes can change the
     * query's result: true when one is an access-path class or a subclass
     * of one.
     */
    public boolean changeInvalidatesQuery(Collection dirtyClasses) {
        throw new UnsupportedOperationException("#7");
    }
}
