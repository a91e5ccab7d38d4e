package kodo.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.runtime.KodoStateManager;

/**
 * A large result set map field value: its entries stay in the datastore
 * and are queried on demand through {@link #count}, {@link #hasKey},
 * {@link #keys}, {@link #value} and {@link #itr}.
 */
public abstract class AbstractLRSProxyMap
    extends AbstractMap
    implements Proxy
{
    private final Class _keyType;
    private final Class _valueType;
    private final ChangeTracker _ct;
    // the values put since the last flush, by key
    private final Map _put = new HashMap();
    private KodoStateManager _sm = null;
    private int _field = -1;

    /**
     * @param keyType the declared key type
     * @param valueType the declared value type
     */
    protected AbstractLRSProxyMap(Class keyType, Class valueType)
    {
        _keyType = keyType;
        _valueType = valueType;
        _ct = new MapChangeTracker(this);
        // counting the entries is a query, so tracking never turns itself off
        _ct.setAutoOff(false);
    }

    public ChangeTracker getChangeTracker()
    {
        return _ct;
    }

    public KodoStateManager getOwner()
    {
        return _sm;
    }

    public int getOwnerField()
    {
        return _field;
    }

    public void setOwner(KodoStateManager sm, int field)
    {
        _sm = sm;
        _field = field;
    }

    /**
     * The datastore count, adjusted by the unflushed changes.
     */
    public int size()
    {
        // Changed keys replace stored entries and do not alter the count. Example: 5 stored, one
        // new key put, one stored key replaced, one removed gives 5 + 1 - 1 = 5.
        return count() + _ct.getAdded().size() - _ct.getRemoved().size();
    }

    public boolean containsKey(Object key)
    {
        // A key put since tracking started exists whatever the datastore holds. A removed key is
        // absent even if still stored.
        if (_ct.getAdded().contains(key) || _ct.getChanged().contains(key))
            return true;
        if (_ct.getRemoved().contains(key))
            return false;
        return hasKey(key);
    }

    public Object get(Object key)
    {
        // A removed key reads as null without a query.
        if (_ct.getRemoved().contains(key))
            return null;
        // Values put since tracking started live only in _put. The datastore still holds the old
        // value of a changed key.
        if (_ct.getAdded().contains(key) || _ct.getChanged().contains(key))
            return _put.get(key);
        return value(key);
    }

    /**
     * The datastore entries, read as the iterator advances, without the
     * removed or changed ones, then the entries put since the last flush.
     * Removal through the iterator is not supported.
     */
    public Set entrySet()
    {
        return new AbstractSet() {
            public int size()
            {
                return AbstractLRSProxyMap.this.size();
            }

            public Iterator iterator()
            {
                Iterator db = itr();
                // Changed keys are skipped in the stored entries and served from the added part
                // instead, so each key appears once, with its new value.
                Collection skip = new ArrayList(_ct.getRemoved());
                skip.addAll(_ct.getChanged());
                Collection keys = new ArrayList(_ct.getAdded());
                keys.addAll(_ct.getChanged());
                // This snapshot of the put values is taken now, so puts made during iteration do
                // not show.
                Map put = new HashMap();
                for (Iterator itr = keys.iterator(); itr.hasNext();) {
                    Object key = itr.next();
                    put.put(key, _put.get(key));
                }
                return new ProxyManagerImpl.LRSIterator(db, skip,
                    put.entrySet().iterator(), true);
            }
        };
    }

    /**
     * Recorded in the change tracker only; returns the previous value.
     */
    public Object put(Object key, Object value)
    {
        // Both the presence flag and the previous value must be read before _put is written. For a
        // key already changed, get reads _put and would otherwise return the new value.
        boolean had = containsKey(key);
        Object prev = (had) ? get(key) : null;
        _put.put(key, value);
        ProxyManagerImpl.mapPut(this, key, had);
        return prev;
    }

    /**
     * Recorded in the change tracker only; returns the previous value.
     */
    public Object remove(Object key)
    {
        // An absent key records nothing in the tracker.
        if (!containsKey(key))
            return null;
        // Read before _put.remove, because get serves added and changed keys from _put.
        Object prev = get(key);
        _put.remove(key);
        ProxyManagerImpl.removed(this, key, true);
        return prev;
    }

    /**
     * Return the number of entries in the datastore.
     */
    protected abstract int count();

    /**
     * Return whether the datastore holds an entry with the given key.
     */
    protected abstract boolean hasKey(Object key);

    /**
     * Return the keys of the entries holding the given value.
     */
    protected abstract Collection keys(Object value);

    /**
     * Return the value stored under the given key, or null.
     */
    protected abstract Object value(Object key);

    /**
     * Return an iterator over the {@link java.util.Map.Entry entries} in
     * the datastore. It must be closed through
     * {@link com.belridex.util.Closeable} if not exhausted.
     */
    protected abstract Iterator itr();
}
