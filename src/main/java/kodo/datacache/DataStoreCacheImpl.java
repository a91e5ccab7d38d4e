package kodo.datacache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.datastore.DataStoreCache;

import kodo.conf.JDOConfiguration;

/**
 * The JDO 2 view of the configured data caches, given by the factory.
 * Evictions reach every configured cache; pinning is not supported and
 * does nothing, which the specification allows.
 */
public class DataStoreCacheImpl
    extends DataStoreCache.EmptyDataStoreCache
{
    private final JDOConfiguration _conf;

    public DataStoreCacheImpl(JDOConfiguration conf) {
        _conf = conf;
    }

    public void evict(Object oid) {
        DataCache[] caches = _conf.getDataCacheInstances();
        for (int i = 0; i < caches.length; i++)
            caches[i].remove(oid);
    }

    public void evictAll() {
        DataCache[] caches = _conf.getDataCacheInstances();
        for (int i = 0; i < caches.length; i++)
            caches[i].clear();
    }

    public void evictAll(Object[] oids) {
        evictAll(Arrays.asList(oids));
    }

    public void evictAll(Collection oids) {
        for (Iterator itr = oids.iterator(); itr.hasNext();)
            evict(itr.next());
    }

    /**
     * The caches are not indexed by class: everything is evicted.
     */
    public void evictAll(Class cls, boolean subclasses) {
        evictAll();
    }
}
