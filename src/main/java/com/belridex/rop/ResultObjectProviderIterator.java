package com.belridex.rop;

import com.belridex.util.Closeable;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the results of a provider. The provider is opened on the
 * first call to {@link #hasNext} unless {@link #setOpened} says it is open
 * already.
 *
 * @nojavadoc
 */
public class ResultObjectProviderIterator implements Iterator, Closeable {
    private final ResultObjectProvider _rop;
    private boolean _opened = false;
    private boolean _cleanup = true;
    private boolean _closed = false;
    /**
     * Whether the provider stands on a result not yet returned by next(),
     * or null if that is not known yet.
     */
    private Boolean _hasNext = null;

    public ResultObjectProviderIterator(ResultObjectProvider rop) {
        _rop = rop;
    }

    /**
     * Set whether the provider is open already, so this iterator must not
     * open it.
     */
    public void setOpened(boolean opened) {
        _opened = opened;
    }

    /**
     * Set whether to close the provider once all results are read.
     * Defaults to true.
     */
    public void setCleanup(boolean cleanup) {
        _cleanup = cleanup;
    }

    public boolean hasNext() {
        if (_closed)
            return false;
        if (_hasNext == null) {
            try {
                if (!_opened) {
                    _rop.open();
                    _opened = true;
                }
                _hasNext = (_rop.next()) ? Boolean.TRUE : Boolean.FALSE;
            } catch (Exception e) {
                throw AbstractResultList.handle(_rop, e);
            }
            if (!_hasNext.booleanValue() && _cleanup)
                closeProvider();
        }
        return _hasNext.booleanValue();
    }

    public Object next() {
        if (!hasNext())
            throw new NoSuchElementException();
        try {
            Object o = _rop.getResultObject();
            _hasNext = null;
            return o;
        } catch (Exception e) {
            throw AbstractResultList.handle(_rop, e);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Close the provider, once. Afterwards hasNext returns false.
     */
    public void close() throws Exception {
        if (_closed)
            return;
        _closed = true;
        _rop.close();
    }

    private void closeProvider() {
        try {
            close();
        } catch (Exception e) {
            throw AbstractResultList.handle(_rop, e);
        }
    }
}
