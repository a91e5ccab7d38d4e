package com.belridex.rop;

/**
 * Result list over a forward-only provider. It keeps a window of
 * consecutive results; reading outside it moves the window, going forward
 * with next() and, to move back, resetting the provider first.
 *
 * @nojavadoc
 */
public class WindowResultList extends ProviderResultList {
    /**
     * Number of results the window holds.
     */
    static final int WINDOW_SIZE = 50;

    private final Object[] _window = new Object[WINDOW_SIZE];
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
        super(rop);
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
}
