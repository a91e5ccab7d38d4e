/*
 * Stand-in for serp.util.ReferenceMap, outside code that no registry serves.
 * Written from the project's calls to it.
 */
package serp.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map that holds its keys and its values each by hard (0), soft (1) or
 * weak (2) reference. An entry whose key or value has been reclaimed drops
 * out; for a reclaimed value {@link #expiredValueForKey} is called.
 */
public class ReferenceMap extends AbstractMap {

    private final int _keyType;
    private final int _valueType;
    private final Map _map;

    public ReferenceMap(int keyRefType, int valueRefType) {
        this(keyRefType, valueRefType, new HashMap());
    }

    /**
     * @param backing the empty map the references are kept in
     */
    public ReferenceMap(int keyRefType, int valueRefType, Map backing) {
        _keyType = keyRefType;
        _valueType = valueRefType;
        _map = backing;
    }

    /**
     * Called when the value of the given key has been reclaimed and its
     * entry removed.
     */
    protected void expiredValueForKey(Object key) {
    }

    /**
     * Remove the entries whose key or value has been reclaimed.
     */
    public void removeExpired() {
        Map.Entry entry;
        for (Iterator itr = _map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            Object key = unwrap(entry.getKey());
            if (key == null && _keyType != Ref.HARD)
                itr.remove();
            else if (_valueType != Ref.HARD
                && ((Ref) entry.getValue()).isCleared()) {
                itr.remove();
                expiredValueForKey(key);
            }
        }
    }

    public Object get(Object key) {
        return unwrap(_map.get(lookup(key)));
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public Object put(Object key, Object value) {
        Object key2 = (_keyType == Ref.HARD) ? key : new Ref(key, _keyType);
        Object value2 = (_valueType == Ref.HARD) ? value
            : new Ref(value, _valueType);
        Object old = unwrap(_map.remove(lookup(key)));
        _map.put(key2, value2);
        return old;
    }

    public Object remove(Object key) {
        return unwrap(_map.remove(lookup(key)));
    }

    public void clear() {
        _map.clear();
    }

    public int size() {
        removeExpired();
        return _map.size();
    }

    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return ReferenceMap.this.size();
            }

            public Iterator iterator() {
                return new EntryIterator();
            }
        };
    }

    private Object lookup(Object key) {
        return (_keyType == Ref.HARD) ? key : new Ref(key, Ref.HARD);
    }

    private static Object unwrap(Object obj) {
        return (obj instanceof Ref) ? ((Ref) obj).get() : obj;
    }

    /**
     * Iterates the live entries of the backing map.
     */
    private class EntryIterator implements Iterator {

        private final Iterator _itr = _map.entrySet().iterator();
        private Map.Entry _next = null;

        public boolean hasNext() {
            while (_next == null && _itr.hasNext()) {
                Map.Entry entry = (Map.Entry) _itr.next();
                Object key = unwrap(entry.getKey());
                Object value = unwrap(entry.getValue());
                if ((key != null || _keyType == Ref.HARD)
                    && (value != null || _valueType == Ref.HARD))
                    _next = new SimpleEntry(key, value);
            }
            return _next != null;
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();
            Object next = _next;
            _next = null;
            return next;
        }

        public void remove() {
            _itr.remove();
        }
    }
}
