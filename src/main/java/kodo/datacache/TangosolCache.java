package kodo.datacache;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

/**
 * {@link DataCache} kept in a named cache of the distributed cache API
 * (com.tangosol.net), selected by kodo.DataCache=tangosol. Its name is
 * "default" unless configured otherwise.
 */
public class TangosolCache
    implements DataCache
{
    private String _name = "default";
    private String _cacheName = "kodo";
    private NamedCache _cache = null;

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
     * The name of the distributed cache; "kodo" by default.
     */
    public void setTangosolCacheName(String name) {
        _cacheName = name;
    }

    /**
     * The named cache is fetched on first use, so setTangosolCacheName counts only if called
     * before it.
     */
    private synchronized NamedCache getCache() {
        if (_cache == null)
            _cache = CacheFactory.getCache(_cacheName);
        return _cache;
    }

    public Object get(Object oid) {
        return getCache().get(oid);
    }

    public Object put(Object oid, Object data, int timeout) {
        // 0 expires at once as in CacheImpl; the named cache reads 0 as never
        if (timeout == 0)
            return remove(oid);
        // A negative timeout means no expiry here and is passed as 0, which the named cache reads
        // as never.
        return getCache().put(oid, data, (timeout < 0) ? 0 : timeout);
    }

    public Object remove(Object oid) {
        return getCache().remove(oid);
    }

    public boolean contains(Object oid) {
        return getCache().containsKey(oid);
    }

    public void clear() {
        getCache().clear();
    }

    /**
     * Release this handle; the distributed entries stay.
     */
    public synchronized void close() {
        // After release the handle is dropped, so a later call fetches a new one through getCache.
        if (_cache != null)
            _cache.release();
        _cache = null;
    }
}
