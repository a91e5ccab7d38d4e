package kodo.datacache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOHelper;

import kodo.meta.ClassMetaData;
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
    private final Object[] _query;
    private final Class[] _access;
    private final Map _params;
    private final boolean _cacheable;

    /**
     * No values, so this key equals that of a named execution with an empty map.
     */
    public QueryKey(KodoQuerySPI query) {
        this(query, new Object[0]);
    }

    public QueryKey(KodoQuerySPI query, Object p1) {
        this(query, new Object[]{ p1 });
    }

    public QueryKey(KodoQuerySPI query, Object p1, Object p2) {
        this(query, new Object[]{ p1, p2 });
    }

    public QueryKey(KodoQuerySPI query, Object p1, Object p2, Object p3) {
        this(query, new Object[]{ p1, p2, p3 });
    }

    public QueryKey(KodoQuerySPI query, Map params) {
        // The query's definition in a fixed order. Arrays.equals compares it element by element,
        // so every element needs value equality; the language is included so that one filter text
        // in two languages gives two keys.
        _query = new Object[]{ query.getLanguage(),
            query.getCandidateClass(), Boolean.valueOf(query.hasSubclasses()),
            query.getFilter(), query.getImports(), query.getParameters(),
            query.getVariables(), query.getOrdering(), query.getResult(),
            query.getUnique(), query.getResultClass() };
        ClassMetaData[] metas = query.getAccessPathMetaDatas();
        // Classes are compared in this order in equals, so the same classes listed in another
        // order give unequal keys.
        _access = new Class[metas.length];
        for (int i = 0; i < metas.length; i++)
            _access[i] = metas[i].getDescribedType();
        // persistent values count by object id
        _params = new HashMap();
        // A null map gives the same key as an empty one.
        if (params != null) {
            Map.Entry entry;
            Object val;
            for (Iterator itr = params.entrySet().iterator(); itr.hasNext();) {
                entry = (Map.Entry) itr.next();
                val = entry.getValue();
                if (JDOHelper.isPersistent(val))
                    val = JDOHelper.getObjectId(val);
                _params.put(entry.getKey(), val);
            }
        }
        // without known access-path classes no commit could drop the entry
        _cacheable = _access.length > 0
            && query.getCandidateCollection() == null
            && !Boolean.TRUE.equals(query.getUnique())
            && query.getResult() == null && query.getResultClass() == null
            && !query.isAggregate();
    }

    public QueryKey(KodoQuerySPI query, Object[] params) {
        this(query, toMap(query, params));
    }

    /**
     * The values by parameter name, in declaration order.
     */
    private static Map toMap(KodoQuerySPI query, Object[] params) {
        // Values are paired with the key order of getParameterTypes. Values beyond the named
        // parameters are dropped, and names without a value stay absent.
        Map map = new HashMap();
        Iterator names = query.getParameterTypes().keySet().iterator();
        for (int i = 0; params != null && i < params.length
            && names.hasNext(); i++)
            map.put(names.next(), params[i]);
        return map;
    }

    /**
     * Whether the query's result is a result list that can be cached; false
     * for unique, aggregate, projecting and candidate-collection queries
     * and for queries whose access-path classes are unknown.
     */
    public boolean isCacheable() {
        return _cacheable;
    }

    /**
     * Whether changes to instances of the given classes can change the
     * query's result: true when one is an access-path class or a subclass
     * of one.
     */
    public boolean changeInvalidatesQuery(Collection dirtyClasses) {
        // Every element must be a Class. An empty collection gives false.
        for (Iterator itr = dirtyClasses.iterator(); itr.hasNext();) {
            Class cls = (Class) itr.next();
            for (int i = 0; i < _access.length; i++)
                if (_access[i].isAssignableFrom(cls))
                    return true;
        }
        return false;
    }

    public boolean equals(Object other) {
        if (!(other instanceof QueryKey))
            return false;
        QueryKey key = (QueryKey) other;
        return Arrays.equals(_query, key._query)
            && Arrays.equals(_access, key._access)
            && _params.equals(key._params);
    }

    public int hashCode() {
        // _access is left out, which keeps equal keys hashing equal because equals only adds
        // conditions.
        return Arrays.hashCode(_query) ^ _params.hashCode();
    }
}
