/*
 * Reads every result of the provider into an in-memory list while being built, then closes the
 * provider; get and size serve that list until close drops it, after which both throw.
 */
package com.belridex.rop;

import java.util.ArrayList;
import java.util.List;

/**
 * Result list that reads every result when it is built and then closes
 * the provider.
 *
 * @nojavadoc
 */
public class EagerResultList extends AbstractResultList {
    private List _list = new ArrayList();
    private boolean _closed = false;

    public EagerResultList(ResultObjectProvider rop) {
        try {
            rop.open();
            while (rop.next())
                _list.add(rop.getResultObject());
        } catch (Exception e) {
            throw handle(rop, e);
        } finally {
            // A failure while closing is swallowed, so an exception thrown while reading still
            // reaches the caller.
            try {
                rop.close();
            } catch (Exception e) {
            }
        }
    }

    public Object get(int index) {
        assertOpen();
        return _list.get(index);
    }

    public int size() {
        assertOpen();
        return _list.size();
    }

    public void close() {
        _closed = true;
        _list = null;
    }

    public boolean isClosed() {
        return _closed;
    }
}
