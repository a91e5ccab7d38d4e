/*
 * Stand-in: the named-cache interface of the distributed cache API that
 * kodo.datacache.TangosolCache calls. That library is served by no registry
 * the build uses, so this small replacement is written from its caller.
 */
package com.tangosol.net;

import java.util.Map;

/**
 * A cache shared under a name; entries may expire.
 */
public interface NamedCache
    extends Map {

    /**
     * Put an entry that expires after the given milliseconds (0 or less:
     * never).
     */
    public Object put(Object key, Object value, long millis);

    /**
     * Release this handle of the cache.
     */
    public void release();
}
