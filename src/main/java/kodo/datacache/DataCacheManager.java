package kodo.datacache;

import com.belridex.util.Closeable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.event.RemoteCommitEvent;
import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;
import kodo.runtime.StoreManager;
import kodo.util.Id;

/**
 * Gives access to the data caches of a configuration, fills them as
 * instances are loaded and evicts what commits change.
 */
public class DataCacheManager
    implements Closeable
{
    private final JDOConfiguration _conf;
    private QueryCache _queryCache = null;
    private boolean _queryCacheMade = false;

    public DataCacheManager(JDOConfiguration conf) {
        _conf = conf;
        // a provider delivers evictions from other factories from now on
        if (conf.getRemoteCommitProvider() != null)
            conf.getRemoteCommitEventManager();
    }

    /**
     * The configured data cache of the given name; null or "default" give
     * the default cache. Null if no such cache is configured.
     */
    public DataCache getDataCache(String name) {
        if (name == null)
            name = "default";
        DataCache[] caches = _conf.getDataCacheInstances();
        for (int i = 0; i < caches.length; i++)
            if (name.equals(caches[i].getName()))
                return caches[i];
        return null;
    }

    /**
     * The query cache of the factory: the configured kodo.QueryCache, used
     * only when a data cache is configured; else null.
     */
    public synchronized QueryCache getQueryCache() {
        if (!_queryCacheMade && _conf.getDataCacheInstances().length > 0)
            _queryCache = _conf.newQueryCacheInstance();
        _queryCacheMade = true;
        return _queryCache;
    }

    /**
     * Initialize the given state manager from the data cache of its class
     * when the cache holds its object id (no datastore access); else let
     * the store initialize it and cache the loaded values.
     *
     * @return false if the instance does not exist
     * @see StoreManager#initialize
     */
    public boolean initialize(StoreManager store, KodoStateManager sm,
        JDOState state, FetchConfiguration fetch, Object context) {
        Object oid = sm.getObjectId(true, false);
        DataCache cache = sm.getMetaData().getDataCache();
        if (cache == null)
            return store.initialize(sm, state, fetch, context);

        Object[] data = (context == null) ? (Object[]) cache.get(oid) : null;
        if (data != null) {
            sm.initialize((Class) data[0], state);
            sm.setVersion(data[1]);
            BitSet fields = (BitSet) data[2];
            Object[] values = (Object[]) data[3];
            for (int i = fields.nextSetBit(0); i >= 0;
                i = fields.nextSetBit(i + 1))
                sm.storeObject(i, copy(values[i]));
            return true;
        }
        if (!store.initialize(sm, state, fetch, context))
            return false;

        ClassMetaData meta = sm.getMetaData();
        cache = meta.getDataCache();
        if (cache == null)
            return true;
        BitSet loaded = sm.getLoaded();
        BitSet fields = new BitSet();
        Object[] values = new Object[meta.getFields().length];
        Object val;
        for (int i = loaded.nextSetBit(0); i >= 0 && i < values.length;
            i = loaded.nextSetBit(i + 1)) {
            val = sm.fetch(i);
            if (val == null || val instanceof String || val instanceof Number
                || val instanceof Boolean || val instanceof Character
                || val instanceof Date) {
                values[i] = copy(val);
                fields.set(i);
            }
        }
        cache.put(oid, new Object[]{ meta.getDescribedType(),
            sm.getVersion(), fields, values }, meta.getDataCacheTimeout());
        return true;
    }

    /**
     * Dates are mutable: each holder gets its own.
     */
    private static Object copy(Object val) {
        return (val instanceof Date) ? ((Date) val).clone() : val;
    }

    /**
     * Called after the datastore committed the given state managers (the
     * transactional ones, still in their transaction states): evict the
     * changed instances from the caches and tell the remote commit event
     * manager.
     */
    public void commit(Collection sms) {
        Collection added = new ArrayList();
        Collection updated = new ArrayList();
        Collection deleted = new ArrayList();
        KodoStateManager sm;
        JDOState state;
        for (Iterator itr = sms.iterator(); itr.hasNext();) {
            sm = (KodoStateManager) itr.next();
            state = sm.getJDOState();
            if (state.isNew() && !state.isDeleted())
                added.add(sm.getObjectId(true, false));
            else if (state.isDeleted() && !state.isNew())
                deleted.add(sm.getObjectId(false, false));
            else if (state.isDirty() && !state.isNew())
                updated.add(sm.getObjectId(false, false));
        }
        if (added.isEmpty() && updated.isEmpty() && deleted.isEmpty())
            return;
        RemoteCommitEvent event = new RemoteCommitEvent(added, updated,
            deleted);
        evict(event);
        _conf.getRemoteCommitEventManager().fireEvent(event);
    }

    /**
     * Drop the instances the given event updated or deleted from every
     * data cache, and the cached queries over the classes of the event's
     * instances.
     */
    public void evict(RemoteCommitEvent event) {
        QueryCache queries = getQueryCache();
        if (queries != null) {
            Set classes = new HashSet();
            classes(event.getAddedObjectIds(), classes);
            classes(event.getUpdatedObjectIds(), classes);
            classes(event.getDeletedObjectIds(), classes);
            queries.classesChanged(classes);
        }
        DataCache[] caches = _conf.getDataCacheInstances();
        for (int i = 0; i < caches.length; i++) {
            for (Iterator itr = event.getUpdatedObjectIds().iterator();
                itr.hasNext();)
                caches[i].remove(itr.next());
            for (Iterator itr = event.getDeletedObjectIds().iterator();
                itr.hasNext();)
                caches[i].remove(itr.next());
        }
    }

    /**
     * Add the classes of the given object ids to the set.
     */
    private void classes(Collection oids, Set classes) {
        Object oid;
        ClassMetaData meta;
        for (Iterator itr = oids.iterator(); itr.hasNext();) {
            oid = itr.next();
            if (oid instanceof Id) {
                classes.add(((Id) oid).type);
                continue;
            }
            meta = _conf.getMetaDataRepository().getMetaData(oid, null,
                false);
            if (meta != null)
                classes.add(meta.getDescribedType());
        }
    }

    /**
     * Close the data caches.
     */
    public void close() {
        DataCache[] caches = _conf.getDataCacheInstances();
        for (int i = 0; i < caches.length; i++)
            caches[i].close();
    }
}
