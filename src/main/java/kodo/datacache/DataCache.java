package kodo.datacache;

/**
 * A cache of persistent object data keyed by object id, shared by the
 * persistence managers of a factory. Implementations listed in the
 * kodo.DataCache configuration need a public no-arg constructor; exactly one
 * configured cache must be named "default".
 */
public interface DataCache {

    /**
     * The name classes use to select this cache.
     */
    public String getName();

    /**
     * The cached data of the given object id, or null.
     */
    public Object get(Object oid);

    /**
     * Cache the given data under the given object id.
     *
     * @param timeout milliseconds until the entry expires; -1 for never
     * @return the data replaced, or null
     */
    public Object put(Object oid, Object data, int timeout);

    /**
     * Remove the data of the given object id.
     *
     * @return the data removed, or null
     */
    public Object remove(Object oid);

    /**
     * Whether data of the given object id is cached.
     */
    public boolean contains(Object oid);

    /**
     * Remove every entry.
     */
    public void clear();

    /**
     * Release the cache's resources.
     */
    public void close();
}
