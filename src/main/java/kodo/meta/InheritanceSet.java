package kodo.meta;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A set of classes or class metadata (mappings included) that keeps
 * superclasses before their subclasses, whatever the order of the adds.
 * Iteration and {@link #getFirst} follow that order.
 */
public class InheritanceSet
    extends AbstractSet
{
    private final LinkedList _members = new LinkedList();

    /**
     * Add the given Class or {@link ClassMetaData}, placing it before the
     * first member that it is a superclass of.
     *
     * @return false if it is already a member
     */
    public boolean add(Object obj) {
        // Checked first so an equal member is never inserted a second time.
        if (_members.contains(obj))
            return false;

        Class type = typeOf(obj);
        int idx = 0;
        // Stops at the first member of the same class or a subclass. Adding A to [B extends A, C]
        // gives [A, B, C]; with no such member idx equals size and the object is appended, so
        // unrelated classes keep their add order.
        for (Iterator itr = _members.iterator(); itr.hasNext(); idx++)
            if (type.isAssignableFrom(typeOf(itr.next())))
                break;
        _members.add(idx, obj);
        return true;
    }

    public boolean remove(Object obj) {
        return _members.remove(obj);
    }

    public boolean contains(Object obj) {
        return _members.contains(obj);
    }

    public int size() {
        return _members.size();
    }

    public void clear() {
        _members.clear();
    }

    public Iterator iterator() {
        return _members.iterator();
    }

    /**
     * The first member, which has no superclass in this set; null when
     * empty.
     */
    public Object getFirst() {
        return (_members.isEmpty()) ? null : _members.getFirst();
    }

    /**
     * The class a member stands for.
     */
    private static Class typeOf(Object obj) {
        if (obj instanceof Class)
            return (Class) obj;
        if (obj instanceof ClassMetaData)
            return ((ClassMetaData) obj).getDescribedType();
        // Any other object stands for its own runtime class.
        return obj.getClass();
    }
}
