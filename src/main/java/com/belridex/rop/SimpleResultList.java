package com.belridex.rop;

/**
 * Result list over a random access provider: each read moves the provider
 * to the wanted index.
 *
 * @nojavadoc
 */
public class SimpleResultList extends AbstractResultList {
    private final ResultObjectProvider _rop;
    private boolean _closed = false;
    private int _size = -1;

    public SimpleResultList(ResultObjectProvider rop) {
        _rop = rop;
        try {
            rop.open();
        } catch (Exception e) {
            throw handle(rop, e);
        }
    }

    public Object get(int index) {
        assertOpen();
        try {
            if (!_rop.absolute(index))
                throw new IndexOutOfBoundsException(String.valueOf(index));
            return _rop.getResultObject();
        } catch (Exception e) {
            throw handle(_rop, e);
        }
    }

    /**
     * Return the provider's size, which is Integer.MAX_VALUE if it is
     * unknown.
     */
    public int size() {
        assertOpen();
        if (_size == -1) {
            try {
                _size = _rop.size();
            } catch (Exception e) {
                throw handle(_rop, e);
            }
        }
        return _size;
    }

    public void close() {
        if (_closed)
            return;
        _closed = true;
        try {
            _rop.close();
        } catch (Exception e) {
            throw handle(_rop, e);
        }
    }

    public boolean isClosed() {
        return _closed;
    }
}
