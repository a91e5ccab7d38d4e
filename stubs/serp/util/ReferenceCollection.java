/*
 * Stand-in for serp.util.ReferenceCollection, outside code that no registry
 * serves. Written from the project's calls to it.
 */
package serp.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A collection that holds its elements by hard (0), soft (1) or weak (2)
 * reference; reclaimed elements drop out. Elements are told apart by
 * identity.
 */
public class ReferenceCollection extends AbstractCollection {

    private final int _type;
    private final Collection _refs;

    public ReferenceCollection(int refType) {
        this(refType, new ArrayList());
    }

    /**
     * @param backing the empty collection the references are kept in
     */
    public ReferenceCollection(int refType, Collection backing) {
        _type = refType;
        _refs = backing;
    }

    public boolean add(Object obj) {
        return _refs.add(new Ref(obj, _type, true));
    }

    public boolean remove(Object obj) {
        return _refs.remove(new Ref(obj, Ref.HARD, true));
    }

    public void clear() {
        _refs.clear();
    }

    public int size() {
        for (Iterator itr = _refs.iterator(); itr.hasNext();)
            if (((Ref) itr.next()).isCleared())
                itr.remove();
        return _refs.size();
    }

    public Iterator iterator() {
        final Iterator itr = _refs.iterator();
        return new Iterator() {
            private Object _next = null;

            public boolean hasNext() {
                while (_next == null && itr.hasNext())
                    _next = ((Ref) itr.next()).get();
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
                itr.remove();
            }
        };
    }
}
