package kodo.datacache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory {@link DataCache}, selected by kodo.DataCache=true. Its name is
 * "default" unless configured otherwise.
 */
public class CacheImpl
    implements DataCache
{
    private String _name = "default";

    // object id -> Object[] {data, Long expiry time or null}
    private final Map _entries = new HashMap();

    public String getName() {
        return _name;
    }

    /**
     * The name classes use to select this cache.
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Expired entries are removed and not returned.
     */
    public synchronized Object get(Object oid) {
        Object[] entry = (Object[]) _entries.get(oid);
        if (entry == null)
            return null;
        if (entry[1] != null
            && ((Long) entry[1]).longValue() <= System.currentTimeMillis()) {
            _entries.remove(oid);
            return null;
        }
        return entry[0];
    }

    public synchronized Object put(Object oid, Object data, int timeout) {
        Object expiry = (timeout < 0) ? null
            : new Long(System.currentTimeMillis() + timeout);
        Object[] old = (Object[]) _entries.put(oid,
            new Object[]{ data, expiry });
        return (old == null) ? null : old[0];
    }

    public synchronized Object remove(Object oid) {
        Object[] old = (Object[]) _entries.remove(oid);
        return (old == null) ? null : old[0];
    }

    public boolean contains(Object oid) {
        return get(oid) != null;
    }

    public synchronized void clear() {
        _entries.clear();
    }

    public void close() {
        clear();
    }
}
