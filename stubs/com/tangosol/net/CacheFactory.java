/*
 * Stand-in: the cache factory of the distributed cache API that
 * kodo.datacache.TangosolCache calls. That library is served by no registry
 * the build uses, so this small replacement is written from its caller: the
 * caches live in this virtual machine only.
 */
package com.tangosol.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the named caches.
 */
public class CacheFactory {

    private static final Map _caches = new HashMap();

    /**
     * The cache of the given name, made on first use.
     */
    public static synchronized NamedCache getCache(String name) {
        NamedCache cache = (NamedCache) _caches.get(name);
        if (cache == null) {
            cache = new LocalCache();
            _caches.put(name, cache);
        }
        return cache;
    }

    private static class LocalCache
        extends HashMap
        implements NamedCache {

        private final Map _expiry = new HashMap();

        public synchronized Object get(Object key) {
            Long time = (Long) _expiry.get(key);
            if (time != null && time.longValue() <= System.currentTimeMillis()) {
                _expiry.remove(key);
                super.remove(key);
            }
            return super.get(key);
        }

        public synchronized Object put(Object key, Object value) {
            _expiry.remove(key);
            return super.put(key, value);
        }

        public synchronized Object put(Object key, Object value, long millis) {
            Object old = put(key, value);
            if (millis > 0)
                _expiry.put(key, new Long(System.currentTimeMillis()
                    + millis));
            return old;
        }

        public synchronized Object remove(Object key) {
            _expiry.remove(key);
            return super.remove(key);
        }

        public synchronized boolean containsKey(Object key) {
            return get(key) != null;
        }

        public synchronized void clear() {
            _expiry.clear();
            super.clear();
        }

        /**
         * Does nothing here, and the cache stays registered under its name. In the real library,
         * release frees this handle's local resources.
         */
        public void release() {
        }
    }
}
