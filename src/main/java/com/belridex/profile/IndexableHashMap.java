package com.belridex.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import serp.util.Localizer;

/**
 * An indexable {@link HashMap} which allows access to its keys and
 * values by index.  The time costs of access by key are identical to
 * those of an ordinary {@link HashMap}; the additional methods, such as
 * {@link #getKey}, will return results in constant time.
 *
 * <b>Note</b>: This {@link Map} will not support the following methods:
 * {@link #clone}.
 */
public class IndexableHashMap
    extends HashMap
{
    private static final long serialVersionUID = 1L;

    private static final Localizer s_loc =
        Localizer.forPackage(IndexableHashMap.class);

    private ArrayList _list = new ArrayList();

    /**
     * HashMap.clear erases the data being stored so we must also clear
     * our list
     */
    public void clear()
    {
        super.clear();
        _list.clear();
    }

    /**
     * Always throws.
     */
    public Object clone()
    {
        throw new UnsupportedOperationException();
    }

    public Object put(Object key, Object value)
    {
        if (value == null)
            throw new IllegalStateException
                (s_loc.get("illegal-state-null-value"));

        // Null values are rejected above, so a null result means the key is new. Only new keys are
        // appended, and a replaced key keeps its index. Example: put a, put b, put a again leaves
        // a at index 0.
        Object retVal = super.put(key, value);

        if (retVal == null && _list != null)
            _list.add(key);

        return retVal;
    }

    /**
     * Puts each entry through {@link #put} so that the index list stays
     * in sync with the map.
     */
    public void putAll(Map m)
    {
        Set entries = m.entrySet();
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            // A null value throws partway through, and entries already copied stay in the map.
            put(entry.getKey(), entry.getValue());
        }
    }

    public Object remove(Object key)
    {
        Object retVal = super.remove(key);

        // A non-null result means the key was mapped. Removing it from the list shifts later keys
        // down by one. Example: with keys a, b, c, removing a moves c from index 2 to 1.
        if (retVal != null)
            _list.remove(key);

        return retVal;
    }

    public Object getKey(int index)
    {
        // Index follows insertion order; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return _list.get(index);
    }

    public Object getValue(int index)
    {
        return get(_list.get(index));
    }

    /**
     * Gets the index of an Object that is the key for a Map.Entry.
     *
     * Time cost: O(n)
     *
     * @param key The Object to get the index of.
     *
     * @return the index of the key if it found it or -1 if the key
     *  was not found.
     */
    public int indexOfKey(Object key)
    {
        return _list.indexOf(key);
    }

    /**
     * Gets the index of an Object that is the value for a
     * Map.Entry.  This method is not terribly efficient.  This method
     * exists for the sake of completeness but you are much better off
     * using the method indexOfKey when you have the option.
     *
     * Time cost: O(n)
     *
     * @param value The Object to get the index of.
     *
     * @return the index of the value if it found it or -1 if the value
     *  was not found.
     */
    public int indexOfValue(Object value)
    {
        for (int i = 0; i < _list.size(); i++)
            if (value == getValue(i))
                return i;

        return -1;
    }
}
