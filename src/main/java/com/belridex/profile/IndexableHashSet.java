package com.belridex.profile;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * An indexable {@link HashSet} which allows access to its Objects by
 * index.
 *
 * <b>Note</b>: This {@link Set} will not support the following methods:
 * {@link #clone}.
 */
public class IndexableHashSet
    extends HashSet
{
    private static final long serialVersionUID = 1L;

    private ArrayList _list = new ArrayList();

    /**
     * HashSet.clear erases the data being stored so we must also clear
     * our list
     */
    public void clear()
    {
        super.clear();
        _list.clear();
    }

    public Object clone()
    {
        throw new UnsupportedOperationException();
    }

    public boolean add(Object o)
    {
        // Only a first insertion appends, so re-adding an element keeps its index.
        boolean retVal = super.add(o);

        if (retVal && _list != null)
            _list.add(o);

        return retVal;
    }

    public boolean remove(Object o)
    {
        boolean retVal = super.remove(o);

        // Later elements shift down one index after a removal.
        if (retVal)
            _list.remove(o);

        return retVal;
    }

    public Object get(int index)
    {
        // Index follows insertion order and must be within 0..size-1.
        return _list.get(index);
    }

    /**
     * Gets the index of an Object that is in the Set.
     *
     * Time cost: O(n)
     *
     * @param o The Object to get the index of.
     *
     * @return the index of the Object if it found it or -1 if the key
     *  was not found.
     */
    public int indexOf(Object o)
    {
        return _list.indexOf(o);
    }
}
