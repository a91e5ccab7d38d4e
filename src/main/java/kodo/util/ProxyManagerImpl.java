/*
 * Builds the change-tracking proxies that stand in for collection, map and date field values, and
 * makes plain copies of such values. The factory methods pick a proxy subclass of a java.util type
 * from the field's declared type. Each proxy overrides its mutators so that, after the underlying
 * change, it calls the shared helpers dirty, added, removed, mapPut, track or untracked. Those
 * helpers mark the owning field dirty through the owner's state manager, then either record the
 * change in the proxy's tracker or stop tracking, so the whole field is rewritten. Owner state
 * comes from setOwner; an unowned proxy still passes changes to its tracker but dirties nothing.
 */
package kodo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.jdo.spi.StateManager;

import kodo.runtime.KodoStateManager;

/**
 * Default {@link ProxyManager}: proxies are subclasses of the
 * <code>java.util</code> types.
 */
public class ProxyManagerImpl
    implements ProxyManager
{
    /**
     * Lists and other collections become {@link ProxyArrayList}s, sets
     * {@link ProxyHashSet}s, sorted sets {@link ProxyTreeSet}s.
     */
    public Collection newCollectionProxy(Class type, Comparator compare)
    {
        // SortedSet is tested before Set because every sorted set is also a Set. A declared
        // TreeSet gives a ProxyTreeSet, LinkedHashSet a ProxyHashSet, and List, Collection or any
        // other type a ProxyArrayList; a null type fails in isAssignableFrom.
        if (SortedSet.class.isAssignableFrom(type))
            return new ProxyTreeSet(compare);
        if (Set.class.isAssignableFrom(type))
            return new ProxyHashSet();
        return new ProxyArrayList();
    }

    /**
     * Sorted maps become {@link ProxyTreeMap}s, other maps
     * {@link ProxyHashMap}s.
     */
    public Map newMapProxy(Class type, Comparator compare)
    {
        // SortedMap is tested first because it is also a Map; every other declared map type gets a
        // hash map proxy.
        if (SortedMap.class.isAssignableFrom(type))
            return new ProxyTreeMap(compare);
        return new ProxyHashMap();
    }

    /**
     * The declared type is not consulted: every call returns a ProxyDate, whatever Date subclass
     * the field declares.
     */
    public Date newDateProxy(Class type)
    {
        return new ProxyDate();
    }

    public Object copy(Object orig)
    {
        // The order of the instanceof tests matters, since a SortedSet is also a Set and a
        // Collection, and a SortedMap is also a Map; testing the general type first would lose the
        // ordering and the comparator. Copying a proxy yields a plain java.util object with no
        // owner or tracker.
        if (orig instanceof SortedSet)
            return copyTreeSet((SortedSet) orig);
        if (orig instanceof Set)
            return addAll(new HashSet(), (Collection) orig);
        if (orig instanceof Collection)
            return addAll(new ArrayList(), (Collection) orig);
        if (orig instanceof SortedMap) {
            // The copy keeps the source's comparator, or natural ordering when it is null, so
            // entries sort the same way.
            Map map = new TreeMap(((SortedMap) orig).comparator());
            map.putAll((Map) orig);
            return map;
        }
        if (orig instanceof Map)
            return new HashMap((Map) orig);
        if (orig instanceof Date)
            return new Date(((Date) orig).getTime());
        // Any other value, including null, is returned as is rather than copied.
        return orig;
    }

    private static Collection copyTreeSet(SortedSet set)
    {
        // Passing the comparator keeps the copy's ordering and equality rule the same as the
        // source set's.
        return addAll(new TreeSet(set.comparator()), set);
    }

    private static Collection addAll(Collection to, Collection from)
    {
        to.addAll(from);
        return to;
    }

    /**
     * Dirty the owning field of the given proxy, if it has an owner.
     */
    static void dirty(Proxy proxy)
    {
        // Without an owner there is no field to dirty, so the change stays local to the proxy
        // object.
        KodoStateManager sm = proxy.getOwner();
        // The owner is used through the JDO StateManager interface; makeDirty needs the field
        // name, looked up from the owner's metadata by the stored field index.
        if (sm != null)
            ((StateManager) sm).makeDirty(sm.getPersistenceCapable(),
                sm.getMetaData().getField(proxy.getOwnerField()).getName());
    }

    /**
     * Record an addition (value or map key) after the change, if there
     * was one; return whether there was.
     */
    static boolean added(Proxy proxy, Object val, boolean changed)
    {
        // Dirtying comes before recording, and nothing is done when the underlying call reported
        // no change, so a duplicate add to a set leaves the field clean. The proxy must have a
        // tracker.
        if (changed) {
            dirty(proxy);
            proxy.getChangeTracker().added(val);
        }
        // Returning the flag lets callers return it as their own result.
        return changed;
    }

    /**
     * Record a removal (value or map key) after the change, if there
     * was one; return whether there was.
     */
    static boolean removed(Proxy proxy, Object val, boolean changed)
    {
        // Same contract as added: no record when nothing was removed, so removing an absent value
        // leaves the field clean.
        if (changed) {
            dirty(proxy);
            proxy.getChangeTracker().removed(val);
        }
        return changed;
    }

    /**
     * A change that cannot be tracked: the whole value is rewritten.
     */
    static void untracked(Proxy proxy)
    {
        // Stopping the tracker clears what it had recorded, so the next write covers the whole
        // value instead of a partial list of changes.
        dirty(proxy);
        proxy.getChangeTracker().stopTracking();
    }

    /**
     * An iterator whose remove is recorded as a removal.
     */
    private static class ProxyIterator
        implements Iterator
    {
        private final Proxy _proxy;
        private final Iterator _itr;
        /**
         * The element most recently returned by next, which is what remove takes out and records.
         */
        private Object _last = null;

        ProxyIterator(Proxy proxy, Iterator itr)
        {
            _proxy = proxy;
            _itr = itr;
        }

        public boolean hasNext()
        {
            return _itr.hasNext();
        }

        public Object next()
        {
            _last = _itr.next();
            return _last;
        }

        public void remove()
        {
            // The wrapped iterator removes first, so if it throws (remove before next, or twice in
            // a row) nothing is recorded. For a map's key set the recorded value is the key.
            _itr.remove();
            removed(_proxy, _last, true);
        }
    }

    /**
     * The iterator of a large result set proxy: the datastore values, read
     * as it advances, without the skipped ones, then the added ones.
     * Removal is not supported.
     */
    static class LRSIterator
        implements Iterator
    {
        private final Iterator _db;
        private final Collection _skip;
        private final Iterator _added;
        private final boolean _entries;
        private Object _next = null;
        private boolean _has = false;

        /**
         * @param entries whether the datastore values are map entries,
         * skipped by key
         */
        LRSIterator(Iterator db, Collection skip, Iterator added,
            boolean entries)
        {
            _db = db;
            _skip = skip;
            _added = added;
            _entries = entries;
        }

        public boolean hasNext()
        {
            // The loop reads ahead until it finds a datastore value not in the skip collection,
            // checking the key when the values are map entries. Because _has stays true until next
            // consumes it, repeated hasNext calls do not advance. Example: datastore a, b, c with
            // skip {b} and added d yields a, c, d.
            while (!_has && _db.hasNext()) {
                _next = _db.next();
                _has = !_skip.contains((_entries)
                    ? ((Map.Entry) _next).getKey() : _next);
            }
            // Added values are only read once the datastore values are exhausted, and they are
            // never checked against the skip collection.
            if (!_has && _added.hasNext()) {
                _next = _added.next();
                _has = true;
            }
            return _has;
        }

        public Object next()
        {
            if (!hasNext())
                throw new java.util.NoSuchElementException();
            // Clearing the flag makes the next hasNext read a fresh value.
            _has = false;
            return _next;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Owner state of a proxy.
     */
    private static class Owner
    {
        /**
         * A field index of -1 means no owning field has been set; each proxy keeps its own Owner.
         */
        KodoStateManager sm = null;
        int field = -1;
    }

    /**
     * A change-tracking list; positional changes rewrite the whole list.
     */
    public static class ProxyArrayList
        extends ArrayList
        implements Proxy
    {
        private final Owner _owner = new Owner();
        /**
         * Shared by every list mutator below; positional changes stop it rather than record into
         * it.
         */
        private final ChangeTracker _ct =
            new CollectionChangeTracker(this, true, true);

        public ChangeTracker getChangeTracker()
        {
            return _ct;
        }

        public KodoStateManager getOwner()
        {
            return _owner.sm;
        }

        public int getOwnerField()
        {
            return _owner.field;
        }

        public void setOwner(KodoStateManager sm, int field)
        {
            _owner.sm = sm;
            _owner.field = field;
        }

        /**
         * Serialized as a plain copy.
         */
        protected Object writeReplace()
        {
            // Java serialization writes this plain copy in place of the proxy, so the deserialized
            // value has no owner or tracker.
            return new ArrayList(this);
        }

        public void sort(Comparator c)
        {
            // The list sorts its own array without calling set, so the reordering cannot be
            // recorded value by value and the whole list is marked for rewrite.
            super.sort(c);
            untracked(this);
        }

        public void replaceAll(java.util.function.UnaryOperator op)
        {
            // Same reason as sort: elements are replaced in place without going through set.
            super.replaceAll(op);
            untracked(this);
        }

        public List subList(int from, int to)
        {
            // The sublist is built over an AbstractList whose element reads and writes delegate to
            // this proxy, so every change through a sublist, including clear and range removal,
            // reaches the positional methods here and stops tracking.
            return new java.util.AbstractList() {
                public Object get(int idx) { return ProxyArrayList.this.get(idx); }
                public int size() { return ProxyArrayList.this.size(); }
                public Object set(int idx, Object o) { return ProxyArrayList.this.set(idx, o); }
                public void add(int idx, Object o) { ProxyArrayList.this.add(idx, o); }
                public Object remove(int idx) { return ProxyArrayList.this.remove(idx); }
            }.subList(from, to);
        }

        public boolean add(Object o)
        {
            // ArrayList.add always succeeds, so the addition is always recorded.
            super.add(o);
            return added(this, o, true);
        }

        public void add(int idx, Object o)
        {
            // An insert shifts the later positions, which a by-value tracker cannot express, so
            // the whole list is rewritten.
            super.add(idx, o);
            untracked(this);
        }

        public Object set(int idx, Object o)
        {
            Object prev = super.set(idx, o);
            untracked(this);
            return prev;
        }

        public Object remove(int idx)
        {
            Object prev = super.remove(idx);
            untracked(this);
            return prev;
        }

        public boolean remove(Object o)
        {
            // Removal by value is tracked; it is recorded only when the value was present.
            return removed(this, o, super.remove(o));
        }

        public boolean addAll(Collection c)
        {
            // Each element goes through add so each is recorded; the result is true exactly when
            // the argument had elements, as ArrayList.addAll would return.
            for (Iterator itr = c.iterator(); itr.hasNext();)
                add(itr.next());
            return !c.isEmpty();
        }

        public boolean addAll(int idx, Collection c)
        {
            // Inserting at a position shifts later elements, so this stops tracking like the
            // single positional insert.
            super.addAll(idx, c);
            untracked(this);
            return !c.isEmpty();
        }

        public boolean removeAll(Collection c)
        {
            // removeAll and retainAll are routed through removeIf, so both stop tracking when
            // anything is removed and leave tracking untouched when nothing is.
            return removeIf(c::contains);
        }

        public boolean retainAll(Collection c)
        {
            return removeIf(o -> !c.contains(o));
        }

        public boolean removeIf(java.util.function.Predicate filter)
        {
            // The list's removeIf works on its array directly rather than through remove(Object),
            // so individual removals are not seen and tracking stops instead.
            boolean changed = super.removeIf(filter);
            if (changed)
                untracked(this);
            return changed;
        }

        public void clear()
        {
            super.clear();
            untracked(this);
        }

        public Iterator iterator()
        {
            // Plain iteration uses the list iterator so that removal through any iterator also
            // stops tracking.
            return listIterator();
        }

        public java.util.ListIterator listIterator(int idx)
        {
            final java.util.ListIterator itr = super.listIterator(idx);
            return new java.util.ListIterator() {
                public boolean hasNext() { return itr.hasNext(); }
                public Object next() { return itr.next(); }
                public boolean hasPrevious() { return itr.hasPrevious(); }
                public Object previous() { return itr.previous(); }
                public int nextIndex() { return itr.nextIndex(); }
                public int previousIndex() { return itr.previousIndex(); }
                // Iterator changes are positional, so each one marks the whole list for rewrite
                // after the underlying change succeeds.
                public void remove() { itr.remove(); untracked(ProxyArrayList.this); }
                public void set(Object o) { itr.set(o); untracked(ProxyArrayList.this); }
                public void add(Object o) { itr.add(o); untracked(ProxyArrayList.this); }
            };
        }

        public java.util.ListIterator listIterator()
        {
            return listIterator(0);
        }
    }

    /**
     * A change-tracking hash set.
     */
    public static class ProxyHashSet
        extends HashSet
        implements Proxy
    {
        private final Owner _owner = new Owner();
        /**
         * Set additions and removals are recorded by value, since a set has no positions.
         */
        private final ChangeTracker _ct =
            new CollectionChangeTracker(this, false, false);

        public ChangeTracker getChangeTracker()
        {
            return _ct;
        }

        public KodoStateManager getOwner()
        {
            return _owner.sm;
        }

        public int getOwnerField()
        {
            return _owner.field;
        }

        public void setOwner(KodoStateManager sm, int field)
        {
            _owner.sm = sm;
            _owner.field = field;
        }

        /**
         * Serialized as a plain copy.
         */
        protected Object writeReplace()
        {
            return new HashSet(this);
        }

        public boolean add(Object o)
        {
            // HashSet.add returns false for a duplicate, so a repeated value is neither recorded
            // nor dirties the field.
            return added(this, o, super.add(o));
        }

        public boolean remove(Object o)
        {
            return removed(this, o, super.remove(o));
        }

        public void clear()
        {
            super.clear();
            // Clearing cannot be expressed by the values the tracker has seen, so the whole set is
            // rewritten.
            untracked(this);
        }

        public Iterator iterator()
        {
            // Removal through the iterator is recorded as a removal of the element last returned.
            return new ProxyIterator(this, super.iterator());
        }
    }

    /**
     * A change-tracking sorted set.
     */
    public static class ProxyTreeSet
        extends TreeSet
        implements Proxy
    {
        private final Owner _owner = new Owner();
        private final ChangeTracker _ct =
            new CollectionChangeTracker(this, false, false);

        public ProxyTreeSet(Comparator compare)
        {
            // A null comparator gives natural ordering.
            super(compare);
        }

        public ChangeTracker getChangeTracker()
        {
            return _ct;
        }

        public KodoStateManager getOwner()
        {
            return _owner.sm;
        }

        public int getOwnerField()
        {
            return _owner.field;
        }

        public void setOwner(KodoStateManager sm, int field)
        {
            _owner.sm = sm;
            _owner.field = field;
        }

        /**
         * Serialized as a plain copy.
         */
        protected Object writeReplace()
        {
            // Serialized as a plain TreeSet with the same comparator.
            return copyTreeSet(this);
        }

        public boolean add(Object o)
        {
            return added(this, o, super.add(o));
        }

        /**
         * Each element goes through add so each is recorded; TreeSet's own addAll can build the
         * tree straight from a sorted source without calling add. The result is true if any
         * element was new.
         */
        public boolean addAll(Collection c)
        {
            boolean changed = false;
            for (Iterator itr = c.iterator(); itr.hasNext();)
                changed |= add(itr.next());
            return changed;
        }

        public boolean remove(Object o)
        {
            return removed(this, o, super.remove(o));
        }

        public void clear()
        {
            super.clear();
            untracked(this);
        }

        public Iterator iterator()
        {
            return new ProxyIterator(this, super.iterator());
        }

        public Object pollFirst()
        {
            Object o = super.pollFirst();
            // An empty set returns null, so a null result records nothing.
            removed(this, o, o != null);
            return o;
        }

        public Object pollLast()
        {
            Object o = super.pollLast();
            removed(this, o, o != null);
            return o;
        }
    }

    /**
     * A change-tracking hash map; its tracker holds keys.
     */
    public static class ProxyHashMap
        extends HashMap
        implements Proxy
    {
        private final Owner _owner = new Owner();
        /**
         * The tracker records keys: put of a new key is an addition, put over an existing key a
         * change.
         */
        private final ChangeTracker _ct = new MapChangeTracker(this);

        public ChangeTracker getChangeTracker()
        {
            return _ct;
        }

        public KodoStateManager getOwner()
        {
            return _owner.sm;
        }

        public int getOwnerField()
        {
            return _owner.field;
        }

        public void setOwner(KodoStateManager sm, int field)
        {
            _owner.sm = sm;
            _owner.field = field;
        }

        /**
         * Serialized as a plain copy.
         */
        protected Object writeReplace()
        {
            return new HashMap(this);
        }

        public Object putIfAbsent(Object key, Object val)
        {
            // track compares the key's presence and value before and after, so putIfAbsent on a
            // key that is already present records nothing.
            return track(this, key, () -> super.putIfAbsent(key, val));
        }

        public Object replace(Object key, Object val)
        {
            return track(this, key, () -> super.replace(key, val));
        }

        public boolean replace(Object key, Object old, Object val)
        {
            // A successful three-argument replace always had the key, so it is recorded as a
            // change.
            boolean changed = super.replace(key, old, val);
            if (changed)
                mapPut(this, key, true);
            return changed;
        }

        public boolean remove(Object key, Object val)
        {
            // Recorded as a removal of the key only when the entry matched and was removed.
            return removed(this, key, super.remove(key, val));
        }

        public Object merge(Object key, Object val,
            java.util.function.BiFunction f)
        {
            // merge may add, change or remove the key (a null result removes it); track records
            // whichever happened.
            return track(this, key, () -> super.merge(key, val, f));
        }

        public Object compute(Object key, java.util.function.BiFunction f)
        {
            return track(this, key, () -> super.compute(key, f));
        }

        public Object computeIfAbsent(Object key,
            java.util.function.Function f)
        {
            return track(this, key, () -> super.computeIfAbsent(key, f));
        }

        public Object computeIfPresent(Object key,
            java.util.function.BiFunction f)
        {
            return track(this, key, () -> super.computeIfPresent(key, f));
        }

        public void replaceAll(java.util.function.BiFunction f)
        {
            // Every value may change at once without going through put, so the whole map is
            // rewritten.
            super.replaceAll(f);
            untracked(this);
        }

        public Object put(Object key, Object val)
        {
            // containsKey, not the returned previous value, decides added versus changed, because
            // a key mapped to null also returns null from put. Example: put("k", null) then
            // put("k", 1) records k as added, then as changed.
            boolean had = containsKey(key);
            Object prev = super.put(key, val);
            mapPut(this, key, had);
            return prev;
        }

        public void putAll(Map m)
        {
            // Each entry goes through put so every key is recorded as added or changed.
            for (Iterator itr = m.entrySet().iterator(); itr.hasNext();) {
                Map.Entry e = (Map.Entry) itr.next();
                put(e.getKey(), e.getValue());
            }
        }

        public Object remove(Object key)
        {
            // Only a key that was present is recorded as removed, so removing an absent key leaves
            // the field clean.
            boolean had = containsKey(key);
            Object prev = super.remove(key);
            removed(this, key, had);
            return prev;
        }

        public void clear()
        {
            super.clear();
            untracked(this);
        }

        public Set keySet()
        {
            // The key set view records removals through it by key.
            return new MapKeys(this, super.keySet());
        }

        public Set entrySet()
        {
            return new MapEntries(this, super.entrySet());
        }

        public Collection values()
        {
            // The values view is wrapped like the entries, so removal through it rewrites the
            // whole map.
            return new MapEntries(this, super.values());
        }
    }

    /**
     * A change-tracking sorted map; its tracker holds keys.
     */
    public static class ProxyTreeMap
        extends TreeMap
        implements Proxy
    {
        private final Owner _owner = new Owner();
        /**
         * Same key-based tracking as the hash map proxy.
         */
        private final ChangeTracker _ct = new MapChangeTracker(this);

        public ProxyTreeMap(Comparator compare)
        {
            super(compare);
        }

        public ChangeTracker getChangeTracker()
        {
            return _ct;
        }

        public KodoStateManager getOwner()
        {
            return _owner.sm;
        }

        public int getOwnerField()
        {
            return _owner.field;
        }

        public void setOwner(KodoStateManager sm, int field)
        {
            _owner.sm = sm;
            _owner.field = field;
        }

        /**
         * Serialized as a plain copy.
         */
        protected Object writeReplace()
        {
            // Serialized as a plain TreeMap with the same comparator.
            return new TreeMap(this);
        }

        public Object putIfAbsent(Object key, Object val)
        {
            // Same recording as the hash map proxy: no record when the key is already present.
            return track(this, key, () -> super.putIfAbsent(key, val));
        }

        public Object replace(Object key, Object val)
        {
            return track(this, key, () -> super.replace(key, val));
        }

        public boolean replace(Object key, Object old, Object val)
        {
            // A successful replace had the key, so it is recorded as a change.
            boolean changed = super.replace(key, old, val);
            if (changed)
                mapPut(this, key, true);
            return changed;
        }

        public Object merge(Object key, Object val,
            java.util.function.BiFunction f)
        {
            // track records an addition, change or removal, depending on how merge left the key.
            return track(this, key, () -> super.merge(key, val, f));
        }

        public Object compute(Object key, java.util.function.BiFunction f)
        {
            return track(this, key, () -> super.compute(key, f));
        }

        public Object computeIfAbsent(Object key,
            java.util.function.Function f)
        {
            return track(this, key, () -> super.computeIfAbsent(key, f));
        }

        public Object computeIfPresent(Object key,
            java.util.function.BiFunction f)
        {
            return track(this, key, () -> super.computeIfPresent(key, f));
        }

        public void replaceAll(java.util.function.BiFunction f)
        {
            // Every value may be rewritten without going through put, so tracking stops.
            super.replaceAll(f);
            untracked(this);
        }

        public Map.Entry pollFirstEntry()
        {
            // An empty map returns null, so only an actual removal records the polled key.
            Map.Entry e = super.pollFirstEntry();
            if (e != null)
                removed(this, e.getKey(), true);
            return e;
        }

        public Map.Entry pollLastEntry()
        {
            Map.Entry e = super.pollLastEntry();
            if (e != null)
                removed(this, e.getKey(), true);
            return e;
        }

        public Object put(Object key, Object val)
        {
            // Presence is checked before the put so a key mapped to null is still recorded as
            // changed, not added.
            boolean had = containsKey(key);
            Object prev = super.put(key, val);
            mapPut(this, key, had);
            return prev;
        }

        public void putAll(Map m)
        {
            // Each entry goes through put so every key is recorded.
            for (Iterator itr = m.entrySet().iterator(); itr.hasNext();) {
                Map.Entry e = (Map.Entry) itr.next();
                put(e.getKey(), e.getValue());
            }
        }

        public Object remove(Object key)
        {
            // Only a key that was present is recorded as removed.
            boolean had = containsKey(key);
            Object prev = super.remove(key);
            removed(this, key, had);
            return prev;
        }

        public void clear()
        {
            super.clear();
            untracked(this);
        }

        public Set keySet()
        {
            // The key set view records removals through it by key.
            return new MapKeys(this, super.keySet());
        }

        public Set entrySet()
        {
            return new MapEntries(this, super.entrySet());
        }

        public Collection values()
        {
            // The values view rewrites the whole map on removal through it.
            return new MapEntries(this, super.values());
        }
    }

    /**
     * Record a put of the given key, which the map had before or not.
     */
    static void mapPut(Proxy proxy, Object key, boolean had)
    {
        // The owner is dirtied before the key is recorded; had selects changed over added.
        dirty(proxy);
        if (had)
            proxy.getChangeTracker().changed(key);
        else
            proxy.getChangeTracker().added(key);
    }

    /**
     * Run the given operation on the given key of the proxy map, record the
     * change, if any, that it made to the key, and return its result.
     */
    static Object track(Proxy proxy, Object key, Supplier op)
    {
        Map map = (Map) proxy;
        // Both presence and value are read before the operation so its effect can be worked out
        // from the map afterwards.
        boolean had = map.containsKey(key);
        Object prev = map.get(key);
        Object ret = op.get();
        boolean has = map.containsKey(key);
        // A key that is now present counts as put if it is new or its value is a different object;
        // identity, not equals, is compared, so a merge returning the same object records nothing.
        // Example: compute returning null for a present key gives had true and has false, recorded
        // as a removal.
        if (has && (!had || map.get(key) != prev))
            mapPut(proxy, key, had);
        else if (had && !has)
            removed(proxy, key, true);
        // The operation's own result is returned unchanged.
        return ret;
    }

    /**
     * The key set of a proxy map: removals are recorded by key.
     */
    private static class MapKeys
        extends java.util.AbstractSet
    {
        private final Proxy _proxy;
        private final Set _keys;

        MapKeys(Proxy proxy, Set keys)
        {
            _proxy = proxy;
            _keys = keys;
        }

        public int size()
        {
            return _keys.size();
        }

        public boolean contains(Object o)
        {
            return _keys.contains(o);
        }

        public Iterator iterator()
        {
            // ProxyIterator records each removal by the key last returned, and the inherited
            // remove and removeAll work through this iterator.
            return new ProxyIterator(_proxy, _keys.iterator());
        }
    }

    /**
     * The entries or values of a proxy map: a removal through them (or
     * a value set on an entry) rewrites the whole map.
     */
    private static class MapEntries
        extends java.util.AbstractSet
    {
        private final Proxy _proxy;
        private final Collection _coll;

        MapEntries(Proxy proxy, Collection coll)
        {
            _proxy = proxy;
            _coll = coll;
        }

        public int size()
        {
            return _coll.size();
        }

        public boolean contains(Object o)
        {
            // Lookups go straight to the underlying view and record nothing.
            return _coll.contains(o);
        }

        public Iterator iterator()
        {
            final Iterator itr = _coll.iterator();
            return new Iterator() {
                public boolean hasNext()
                {
                    return itr.hasNext();
                }

                public Object next()
                {
                    Object o = itr.next();
                    // Elements of the values view are not entries and are returned as they are.
                    if (!(o instanceof Map.Entry))
                        return o;
                    final Map.Entry e = (Map.Entry) o;
                    // Each entry is handed out as a copy wrapping the real entry, so setValue can
                    // be intercepted.
                    return new java.util.AbstractMap.SimpleEntry(e) {
                        public Object setValue(Object val)
                        {
                            // The value is written to the backing entry and to the copy, then the
                            // whole map is rewritten, since the tracker has no record for a value
                            // change made this way.
                            Object prev = e.setValue(val);
                            super.setValue(val);
                            untracked(_proxy);
                            return prev;
                        }
                    };
                }

                public void remove()
                {
                    // Removal by entry or value cannot be tied to a recorded key here, so tracking
                    // stops.
                    itr.remove();
                    untracked(_proxy);
                }
            };
        }
    }

    /**
     * A date that dirties its owner when set.
     */
    public static class ProxyDate
        extends Date
        implements Proxy
    {
        private final Owner _owner = new Owner();

        /**
         * Dates do not track changes.
         */
        public ChangeTracker getChangeTracker()
        {
            // With no tracker, added and removed must not be called for dates; each setter only
            // dirties the owner, so the whole value is written.
            return null;
        }

        public KodoStateManager getOwner()
        {
            return _owner.sm;
        }

        public int getOwnerField()
        {
            return _owner.field;
        }

        public void setOwner(KodoStateManager sm, int field)
        {
            _owner.sm = sm;
            _owner.field = field;
        }

        /**
         * Serialized as a plain copy.
         */
        protected Object writeReplace()
        {
            // Serialized as a plain Date holding the same time.
            return new Date(getTime());
        }

        public void setTime(long time)
        {
            // Each setter lets Date change the value first, then dirties the owning field.
            super.setTime(time);
            dirty(this);
        }

        public void setYear(int val)
        {
            super.setYear(val);
            dirty(this);
        }

        public void setMonth(int val)
        {
            super.setMonth(val);
            dirty(this);
        }

        public void setDate(int val)
        {
            super.setDate(val);
            dirty(this);
        }

        public void setHours(int val)
        {
            super.setHours(val);
            dirty(this);
        }

        public void setMinutes(int val)
        {
            super.setMinutes(val);
            dirty(this);
        }

        public void setSeconds(int val)
        {
            super.setSeconds(val);
            dirty(this);
        }
    }
}
