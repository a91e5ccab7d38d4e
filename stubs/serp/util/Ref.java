/*
 * Part of the stand-ins for serp.util (outside code that no registry
 * serves): the holder ReferenceMap and ReferenceCollection keep entries in.
 */
package serp.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Holds an object by a hard (0), soft (1) or weak (2) reference. Two holders,
 * or a holder and a plain object, are equal when their objects are (the same
 * object, for a holder made by identity).
 */
class Ref {

    static final int HARD = 0;
    static final int SOFT = 1;
    static final int WEAK = 2;

    private final Object _obj;
    private final boolean _ref;
    private final int _hash;
    private final boolean _identity;

    Ref(Object obj, int type) {
        this(obj, type, false);
    }

    Ref(Object obj, int type, boolean identity) {
        _identity = identity;
        _ref = type != HARD;
        if (type == SOFT)
            _obj = new SoftReference(obj);
        else if (type == WEAK)
            _obj = new WeakReference(obj);
        else
            _obj = obj;
        if (obj == null)
            _hash = 0;
        else
            _hash = (identity) ? System.identityHashCode(obj) : obj.hashCode();
    }

    /**
     * The object, or null once it has been reclaimed.
     */
    Object get() {
        return (_ref) ? ((Reference) _obj).get() : _obj;
    }

    /**
     * Whether the object has been reclaimed.
     */
    boolean isCleared() {
        return _ref && get() == null;
    }

    public int hashCode() {
        return _hash;
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;
        Object obj = get();
        if (other instanceof Ref)
            other = ((Ref) other).get();
        if (_identity)
            return obj != null && obj == other;
        return obj != null && obj.equals(other);
    }
}
