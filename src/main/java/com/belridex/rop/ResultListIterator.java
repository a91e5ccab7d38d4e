package com.belridex.rop;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list iterator over a result list. Once the list is closed, it
 * acts as if it were exhausted: hasNext and hasPrevious return false and
 * next and previous throw NoSuchElementException.
 *
 * @nojavadoc
 */
public class ResultListIterator implements ListIterator {
    private final ListIterator _itr;
    private final ResultList _list;

    public ResultListIterator(ListIterator itr, ResultList list) {
        _itr = itr;
        _list = list;
    }

    public boolean hasNext() {
        // The closed check comes first so the inner iterator is not used after close.
        return !_list.isClosed() && _itr.hasNext();
    }

    public Object next() {
        if (_list.isClosed())
            throw new NoSuchElementException();
        return _itr.next();
    }

    public boolean hasPrevious() {
        return !_list.isClosed() && _itr.hasPrevious();
    }

    public Object previous() {
        if (_list.isClosed())
            throw new NoSuchElementException();
        return _itr.previous();
    }

    public int nextIndex() {
        // The index methods still answer after the list is closed.
        return _itr.nextIndex();
    }

    public int previousIndex() {
        return _itr.previousIndex();
    }

    /**
     * Result lists are read-only, so every change fails.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void set(Object o) {
        throw new UnsupportedOperationException();
    }

    public void add(Object o) {
        throw new UnsupportedOperationException();
    }
}
