package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Creates the {@link Proxy} instances used as second class object field
 * values, and copies field values.
 */
public interface ProxyManager
{
    /**
     * Return a new empty proxy for a collection field of the given declared
     * type (Collection, List, Set, SortedSet or a concrete class).
     *
     * @param compare the comparator of a sorted set, or null
     */
    public Collection newCollectionProxy(Class type, Comparator compare);

    /**
     * Return a new empty proxy for a map field of the given declared type
     * (Map, SortedMap or a concrete class).
     *
     * @param compare the comparator of a sorted map, or null
     */
    public Map newMapProxy(Class type, Comparator compare);

    /**
     * Return a new proxy for a date field of the given declared type.
     */
    public Date newDateProxy(Class type);

    /**
     * Return a copy of the given collection, map or date value that is not
     * a proxy.
     */
    public Object copy(Object orig);
}
