package kodo.datacache;

import com.belridex.util.Closeable;

import kodo.conf.JDOConfiguration;

/**
 * Gives access to the data caches of a configuration.
 */
public class DataCacheManager
    implements Closeable
{
    // read by the cache lookups that issue #7 adds
    private final JDOConfiguration _conf;

    public DataCacheManager(JDOConfiguration conf) {
        _conf = conf;
    }

    /**
     * The configured data cache of the given name; null or "default" give
     * the default cache.
     */
    public DataCache getDataCache(String name) {
        throw new UnsupportedOperationException("#7");
    }

    /**
     * Close the data caches looked up through this manager; none is held
     * before the first lookup.
     */
    public void close() {
    }
}
