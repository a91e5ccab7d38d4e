package com.belridex.rop;

import java.io.ObjectStreamException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang.exception.NestableRuntimeException;

import serp.util.Localizer;

/**
 * Base of the read-only result lists over a {@link ResultObjectProvider}.
 * Reads fail once the list is closed, and the list serializes as a plain
 * list of its elements.
 *
 * @nojavadoc
 */
abstract class AbstractResultList extends AbstractList implements ResultList {
    private static final Localizer _loc = Localizer.forPackage
        (AbstractResultList.class);

    /**
     * A list whose size is unknown (Integer.MAX_VALUE) is read until its
     * provider has no more results.
     */
    public ListIterator listIterator(int index) {
        // AbstractList's iterator would step up to size(), which is Integer.MAX_VALUE for an
        // unknown size. Every iterator is wrapped so it acts as exhausted once the list is closed.
        return new ResultListIterator((size() == Integer.MAX_VALUE)
            ? new UnknownSizeIterator(index) : super.listIterator(index), this);
    }

    public Iterator iterator() {
        return listIterator(0);
    }

    public boolean isEmpty() {
        // Reads at most one element, and never reports a list of unknown size as non-empty just
        // because its size is Integer.MAX_VALUE.
        return !iterator().hasNext();
    }

    public Object[] toArray() {
        return toArray(new Object[0]);
    }

    public Object[] toArray(Object[] a) {
        // The inherited version sizes the array from size(). For an unknown size, the elements are
        // gathered first.
        if (size() != Integer.MAX_VALUE)
            return super.toArray(a);
        List list = new ArrayList();
        for (Iterator itr = iterator(); itr.hasNext();)
            list.add(itr.next());
        return list.toArray(a);
    }

    /**
     * Throw an exception if this list is closed.
     */
    protected void assertOpen() {
        if (isClosed())
            throw new IllegalStateException(_loc.get("closed"));
    }

    /**
     * The provider is not serializable, so a plain copy of the elements is
     * written instead.
     */
    protected Object writeReplace() throws ObjectStreamException {
        // Making the copy reads every element of the list.
        return new ArrayList(this);
    }

    /**
     * Return the given exception of a provider as an unchecked exception
     * for the caller to throw, letting the provider translate checked ones.
     */
    static RuntimeException handle(ResultObjectProvider rop, Exception e) {
        if (e instanceof RuntimeException)
            return (RuntimeException) e;
        // The provider may throw its own unchecked exception here. If it returns, e is wrapped
        // instead. Callers write "throw handle(...)".
        rop.handleCheckedException(e);
        return new NestableRuntimeException(e);
    }

    /**
     * Iterator of a list of unknown size: there is a next result as long as
     * the list can read one.
     */
    private class UnknownSizeIterator implements ListIterator {
        private int _index;
        /**
         * Whether hasNext has read the result at _index into _next, so that
         * next does not read it again.
         */
        private boolean _read = false;
        private Object _next = null;

        UnknownSizeIterator(int index) {
            _index = index;
        }

        public boolean hasNext() {
            if (!_read) {
                try {
                    // The end is found by get throwing IndexOutOfBoundsException. Other exceptions
                    // pass to the caller.
                    _next = get(_index);
                } catch (IndexOutOfBoundsException ioobe) {
                    return false;
                }
                // Set only after a successful read, so a failed read is tried again.
                _read = true;
            }
            return true;
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();
            // Cleared so the next hasNext reads the result at the new index.
            _read = false;
            _index++;
            return _next;
        }

        public boolean hasPrevious() {
            return _index > 0;
        }

        public Object previous() {
            if (_index == 0)
                throw new NoSuchElementException();
            // A cached _next is stale once the index moves back.
            _read = false;
            return get(--_index);
        }

        public int nextIndex() {
            return _index;
        }

        public int previousIndex() {
            return _index - 1;
        }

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
}
