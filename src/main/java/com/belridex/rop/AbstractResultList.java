package com.belridex.rop;

import java.io.ObjectStreamException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.ListIterator;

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

    public ListIterator listIterator(int index) {
        return new ResultListIterator(super.listIterator(index), this);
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
        return new ArrayList(this);
    }

    /**
     * Return the given exception of a provider as an unchecked exception
     * for the caller to throw, letting the provider translate checked ones.
     */
    static RuntimeException handle(ResultObjectProvider rop, Exception e) {
        if (e instanceof RuntimeException)
            return (RuntimeException) e;
        rop.handleCheckedException(e);
        return new NestableRuntimeException(e);
    }
}
