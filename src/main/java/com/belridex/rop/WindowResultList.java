package com.belridex.rop;

/**
 * Result list over a forward-only provider. It keeps a window of
 * consecutive results; reading outside it moves the window, going forward
 * with next() and, to move back, resetting the provider first.
 *
 * @nojavadoc
 */
public class WindowResultList extends AbstractResultList {
    /**
     * Number of results the window holds.
     */
    static final int WINDOW_SIZE = 50;

    private final ResultObjectProvider _rop;
    private final Object[] _window = new Object[WINDOW_SIZE];
    private boolean _closed = false;
    private int _size = -1;
    /**
     * Index of the first result in the window, and number of results in it.
     */
    private int _start = 0;
    private int _count = 0;
    /**
     * Index of the provider's current result; -1 before the first.
     */
    private int _pos = -1;

    public WindowResultList(ResultObjectProvider rop) {
        _rop = rop;
        try {
            rop.open();
        } catch (Exception e) {
            throw handle(rop, e);
        }
    }

    public Object get(int index) {
        assertOpen();
        if (index < 0)
            throw new IndexOutOfBoundsException(String.valueOf(index));
        if (index >= _start && index < _start + _count)
            return _window[index - _start];

        try {
            if (index <= _pos) {
                _rop.reset();
                _pos = -1;
            }
            _start = index;
            _count = 0;
            while (_pos < index - 1 && _rop.next())
                _pos++;
            if (_pos == index - 1) {
                while (_count < _window.length && _rop.next()) {
                    _pos++;
                    _window[_count++] = _rop.getResultObject();
                }
            }
        } catch (Exception e) {
            throw handle(_rop, e);
        }
        if (_count == 0)
            throw new IndexOutOfBoundsException(String.valueOf(index));
        return _window[0];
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
