package kodo.util;

import com.belridex.manage.BoundedStatistic;
import com.belridex.util.PatchedIteratorChain;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.LRUMap;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.SequencedHashMap;
import org.apache.commons.collections.iterators.FilterIterator;
import org.apache.commons.collections.iterators.IteratorChain;

import serp.util.Localizer;
import serp.util.ReferenceMap;

/**
 * <p>The cache map consists of two internal maps to create one cache, of
 * which one level can control garbage collection.  All contents of the
 * cache map are synchronized.</p>
 *
 * <p>The first level is an LRU map of the most recently accessed objects.
 * The second level contains the {@link ReferenceMap} of non-busy objects
 * that have been evicted from the LRU.</p>
 */
public class CacheMap
    implements Map
{

    private static Localizer s_loc = Localizer.forPackage(CacheMap.class);

    protected final ReferenceMap _softMap;
    protected final LRUMap _lruMap;
    protected HashMap _pinnedMap;
    int _softMaxSize = -1;
    private int _pinnedSize = 0;

    private BoundedStatistic _pinnedStat = new BoundedStatistic
        (s_loc.get("cachemap.stat.pinned"),
            s_loc.get("cachemap.stat.pinned.desc"),
            s_loc.get("cachemap.stat.pinned.ordinate"),
            2, true);
    BoundedStatistic _lruStat = new BoundedStatistic
        (s_loc.get("cachemap.stat.lru"),
            s_loc.get("cachemap.stat.lru.desc"),
            s_loc.get("cachemap.stat.lru.ordinate"),
            2, true);
    BoundedStatistic _softStat = new BoundedStatistic
        (s_loc.get("cachemap.stat.soft"),
            s_loc.get("cachemap.stat.soft.desc"),
            s_loc.get("cachemap.stat.soft.ordinate"),
            2, true);
    private final Collection _stats = Arrays.asList(new Object[]
        {_pinnedStat, _lruStat, _softStat });

    /**
     * Defaults to 1000 initial entries, load factor 0.75 and an LRU limit of 1000.
     */
    public CacheMap()
    {
        this(1000, 0.75f, 1000);
    }

    public CacheMap(int size)
    {
        this(size, 0.75f, size);
    }

    public CacheMap(int size, float load)
    {
        this(size, load, size);
    }

    /**
     * Create a cache map with the given initial size and load factor,
     * holding at most <code>max</code> entries in the LRU level
     * (unbounded if negative).
     */
    public CacheMap(int size, float load, int max)
    {
        // A negative initial size falls back to 1000 rather than failing in the map constructors.
        if (size < 0)
            size = 1000;

        _lruMap = new LRUMap(size)
        {
            protected void processRemovedLRU(Object key, Object value)
            {
                // Evicted entries spill into the soft level; expired references are purged first
                // so a bounded soft level counts only live values before deciding whether there is
                // room.
                if (_softMaxSize > 0)
                    _softMap.removeExpired();
                if (_softMaxSize < 0 || _softMap.size() < _softMaxSize) {
                    _softMap.put(key, value);
                    _softStat.increment(1);
                } else
                    keyRemoved(key, true);

                _lruStat.decrement(1);
            }
        };
        // A negative max becomes Integer.MAX_VALUE, which getCacheSize reports back as -1.
        _lruMap.setMaximumSize((max >= 0) ? max : Integer.MAX_VALUE);

        // The soft level holds values by reference so the garbage collector can reclaim them; when
        // one is reclaimed the key is reported as expired and the soft count drops.
        _softMap = new ReferenceMap(0, 1,
            new HashMap(size, load))
        {
            protected void expiredValueForKey(Object key)
            {
                keyRemoved(key, true);
                _softStat.decrement(1);
            }
        };

        _pinnedStat.setValue(0);
        _pinnedStat.setLowerBound(0);
        _lruStat.setValue(0);
        _lruStat.setLowerBound(0);
        _lruStat.setUpperBound((max >= 0) ? max : Double.NaN);
        _softStat.setValue(0);
        _softStat.setLowerBound(0);
    }

    /**
     * Negative sizes make the LRU level unbounded but leave the statistic's upper bound at its
     * previous value.
     */
    public synchronized void setCacheSize(int size)
    {
        if (size >= 0) {
            _lruStat.setUpperBound(size);
            _lruMap.setMaximumSize(size);
        } else
            _lruMap.setMaximumSize(Integer.MAX_VALUE);
    }

    public int getCacheSize()
    {
        int max = _lruMap.getMaximumSize();
        return (max == Integer.MAX_VALUE) ? -1 : max;
    }

    /**
     * Set the maximum size of the soft cache of objects evicted from
     * the LRU level. A negative size means unbounded, 0 disables it.
     */
    public synchronized void setSoftReferenceSize(int size)
    {
        // Shrinking below the current soft count drops the surplus keys, each reported as expired;
        // with size 0 every key goes, and a negative size keeps them all.
        if (_softMap.size() > size) {
            if (size == 0) {
                Iterator itr = _softMap.keySet().iterator();
                while (itr.hasNext())
                    keyRemoved(itr.next(), true);
                _softMap.clear();
                _softStat.setValue(0);
            } else if (size > 0) {
                Iterator itr = _softMap.keySet().iterator();
                while (_softMap.size() > size && itr.hasNext()) {
                    keyRemoved(itr.next(), true);
                    itr.remove();
                }
                _softStat.setValue(_softMap.size());
            }
        }

        // The new limit only takes effect after the trimming above, because processRemovedLRU
        // reads it on the next eviction.
        _softMaxSize = size;
        if (size > 0)
            _softStat.setUpperBound(size);
        else
            _softStat.setUpperBound(Double.NaN);
    }

    /**
     * Return the configured size of the soft reference cache.
     */
    public int getSoftReferenceSize()
    {
        return _softMaxSize;
    }

    /**
     * Get a set of all instances currently pinned into the cache.
     */
    public Set getPinnedKeys()
    {
        // Returns keys pinned with a null value too, since those keys are reserved.
        if (_pinnedMap == null)
            return Collections.EMPTY_SET;
        return Collections.unmodifiableSet(_pinnedMap.keySet());
    }

    /**
     * Pin the object with the given key into the cache. Pining prevents
     * it from being garbage collected or otherwise removed from memory.
     *
     * @return true if the instance with the given key was cached
     */
    public synchronized boolean pin(Object key)
    {
        // A key that is already pinned keeps its slot; the result only says whether a value is
        // present.
        if (_pinnedMap == null)
            _pinnedMap = new HashMap();
        else if (_pinnedMap.containsKey(key))
            return _pinnedMap.get(key) != null;

        // The value moves out of the LRU or soft level so it is counted in exactly one level.
        Object val = _lruMap.remove(key);
        if (val != null)
            _lruStat.decrement(1);
        else {
            val = _softMap.remove(key);
            if (val != null)
                _softStat.decrement(1);
        }

        _pinnedMap.put(key, val);
        if (val != null) {
            _pinnedStat.increment(1);
            _pinnedSize++;
            return true;
        } else
            // the key stays reserved, so a later put pins its value
            return false;
    }

    /**
     * Remove the object with the given key from the pinned cache.
     *
     * @return true if the instance with the given key was pinned
     */
    public synchronized boolean unpin(Object key)
    {
        if (_pinnedMap == null)
            return false;
        Object val = _pinnedMap.remove(key);
        if (val != null) {
            // Putting the value back runs the normal put path: the key is gone from the pinned
            // map, so the value lands in the LRU and may evict another entry.
            put(key, val);

            // statistics adjusted in put
            _pinnedStat.decrement(1);
            _pinnedSize--;
            return true;
        } else
            return false;
    }

    /**
     * Called when a key is removed either from the LRU, soft map, or
     * pinned set. Subclasses can override this method to obtain notification
     * of key removals. This method is called with an intrinsic lock and
     * should be quick and not call back into the map.
     * No notification is sent for {@link #unpin},
     * because the object is still cached.
     *
     * @param expired whether the key was pushed out by LRU overflow or GC.
     * A value of false indicates that the key was removed via
     * {@link #remove} or {@link #clear}
     */
    protected void keyRemoved(Object key, boolean expired)
    {
    }

    /**
     * Return the instance mapped to the given key.
     */
    public synchronized Object get(Object key)
    {
        Object val;
        // Lookup order is pinned, then LRU, then soft; a null pinned value falls through to the
        // other levels.
        if (_pinnedMap != null) {
            val = _pinnedMap.get(key);
            if (val != null)
                return val;
        }

        val = _lruMap.get(key);
        if (val == null) {
            val = _softMap.get(key);
            if (val != null)
                put(key, val);
        }
        return val;
    }

    /**
     * Add an instance to the cache mapped to a key.
     */
    public synchronized Object put(Object key, Object value)
    {
        Object val;
        // A reserved pinned key takes the value even when the LRU is disabled; the pinned count
        // rises only when the slot was empty.
        if (_pinnedMap != null && _pinnedMap.containsKey(key)) {
            val = _pinnedMap.put(key, value);
            if (val == null) {
                _pinnedStat.increment(1);
                _pinnedSize++;
            }
            return val;
        }

        // An LRU limit of 0 disables caching of unpinned values, so put stores nothing and returns
        // null.
        if (_lruMap.getMaximumSize() == 0)
            return null;

        val = _lruMap.put(key, value);
        if (val == null)
            _lruStat.increment(1);

        // The key may still sit in the soft level, so it is removed there to keep one copy per
        // key.
        if (_softMap.remove(key) != null)
            _softStat.decrement(1);
        return val;
    }

    public synchronized void putAll(Map map)
    {
        Iterator itr = map.entrySet().iterator();
        Map.Entry entry;
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Remove the instance with the given key
     * from the cache.
     */
    public synchronized Object remove(Object key)
    {
        Object val;
        if (_pinnedMap != null && _pinnedMap.containsKey(key)) {
            // A pinned key stays reserved with a null value rather than being unpinned, so a later
            // put pins again.
            val = _pinnedMap.put(key, null);
            if (val != null) {
                _pinnedStat.decrement(1);
                _pinnedSize--;
                keyRemoved(key, false);
            }
            return val;
        }

        val = _lruMap.remove(key);
        if (val != null)
            _lruStat.decrement(1);
        else {
            val = _softMap.remove(key);
            if (val != null)
                _softStat.decrement(1);
        }


        // only report if something was actually removed
        if (val != null)
            keyRemoved(key, false);
        return val;
    }

    public synchronized void clear()
    {
        if (_pinnedMap != null) {
            // only report if something was actually removed
            notifyKeyRemovals(_pinnedMap.entrySet());
            _pinnedMap.clear();
        }
        // Reset together with the pinned map so size() agrees with the cleared levels.
        _pinnedSize = 0;

        // Each level reports its keys before it is cleared, since the entry sets are read
        // directly.
        notifyKeyRemovals(_lruMap.entrySet());
        _lruMap.clear();

        notifyKeyRemovals(_softMap.entrySet());
        _softMap.clear();

        _pinnedStat.setValue(0);
        _lruStat.setValue(0);
        _softStat.setValue(0);
    }

    // only report if something was actually removed
    private void notifyKeyRemovals(Set set)
    {
        Map.Entry e;
        for (Iterator itr = set.iterator(); itr.hasNext(); ) {
            e = (Map.Entry) itr.next();
            if (e.getValue() != null)
                keyRemoved(e.getKey(), false);
        }
    }

    public synchronized int size()
    {
        // Uses the pinned counter instead of the map size because the pinned map may hold null
        // placeholders.
        return _pinnedSize + _lruMap.size() + _softMap.size();
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public synchronized boolean containsKey(Object key)
    {
        // A pinned key counts only when it has a value; a reserved null slot is not a mapping.
        return ((_pinnedMap != null && _pinnedMap.get(key) != null)
            || _lruMap.containsKey(key) || _softMap.containsKey(key));
    }

    public synchronized boolean containsValue(Object val)
    {
        return ((_pinnedMap != null && _pinnedMap.containsValue(val))
            || _lruMap.containsValue(val) || _softMap.containsValue(val));
    }

    public Set keySet()
    {
        return new KeySet(this);
    }

    public Collection values()
    {
        return new ValueCollection(this);
    }

    public Set entrySet()
    {
        return new EntrySet(this);
    }

    public Collection getStatistics() {
        return _stats;
    }

    /**
     * Return the mapped versions of the lru, pinned, and soft maps as
     * a combined iterator, in pinned...lru...soft order.
     */
    private class EntryIterator
        implements Iterator, Predicate {

        public static final int ENTRY = 0;
        public static final int KEY = 1;
        public static final int VALUE = 2;

        private final IteratorChain _itr = new PatchedIteratorChain();
        private final int _type;

        public EntryIterator(int type) {
            _type = type;

            // add pinned map w/ filtering because it may have null
            // values in it (removed keys or keys pinned without a value)
            if (_pinnedMap != null) {
                // Only the pinned view is filtered; in key mode every pinned key passes, reserved
                // ones included, so key counts can exceed size().
                Iterator raw = getView(_pinnedMap);
                _itr.addIterator(new FilterIterator(raw, this));
            }
            _itr.addIterator(getView(_lruMap));
            _itr.addIterator(getView(_softMap));
        }

        private Iterator getView(Map m) {
            switch (_type) {
                case KEY:
                    return m.keySet().iterator();
                case VALUE:
                    return m.values().iterator();
                default:
                    return m.entrySet().iterator();
            }
        }

        public boolean hasNext() {
            return _itr.hasNext();
        }

        public Object next() {
            return _itr.next();
        }

        public void remove() {
            _itr.remove();
        }

        /**
         * Drops pinned entries and values whose value is null, meaning reserved or removed keys.
         */
        public boolean evaluate(Object obj) {
            switch (_type) {
                case ENTRY:
                    return ((Map.Entry) obj).getValue() != null;
                case VALUE:
                    return obj != null;
                default:
                    return true;
            }
        }
    }

    /**
     * Collection of all values
     */
    private static class ValueCollection
        extends AbstractCollection {

        private final CacheMap cacheMap;

        private ValueCollection(CacheMap cacheMap) {
            this.cacheMap = cacheMap;
        }

        public int size() {
            return cacheMap.size();
        }

        public Iterator iterator() {
            return cacheMap.new EntryIterator(EntryIterator.VALUE);
        }
    }

    /**
     * Set of all keys
     */
    private static class KeySet
        extends AbstractSet {

        private final CacheMap cacheMap;

        private KeySet(CacheMap cacheMap) {
            this.cacheMap = cacheMap;
        }

        public int size() {
            return cacheMap.size();
        }

        public Iterator iterator() {
            return cacheMap.new EntryIterator(EntryIterator.KEY);
        }
    }

    /**
     * Set of all entries
     */
    private static class EntrySet
        extends AbstractSet {

        private final CacheMap cacheMap;

        private EntrySet(CacheMap cacheMap) {
            this.cacheMap = cacheMap;
        }

        public int size() {
            return cacheMap.size();
        }

        /**
         * Adding an entry stores it through put and always returns true, even if the value was
         * unchanged or not stored.
         */
        public boolean add(Object o) {
            Map.Entry entry = (Map.Entry) o;
            cacheMap.put(entry.getKey(), entry.getValue());
            return true;
        }

        public Iterator iterator() {
            return cacheMap.new EntryIterator(EntryIterator.ENTRY);
        }
    }
}
