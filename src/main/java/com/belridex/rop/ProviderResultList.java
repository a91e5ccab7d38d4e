package com.belridex.rop;

/**
 * Base of the result lists that keep their provider open while they are
 * read: it opens the provider, caches its size and closes it once.
 *
 * @nojavadoc
 */
abstract class ProviderResultList extends AbstractResultList {
    protected final ResultObjectProvider _rop;
    private boolean _closed = false;
    private int _size = -1;

    protected ProviderResultList(ResultObjectProvider rop) {
        _rop = rop;
        try {
            rop.open();
        } catch (Exception e) {
            // If the provider cannot open, building the list fails.
            throw handle(rop, e);
        }
    }

    /**
     * Return the provider's size, which is Integer.MAX_VALUE if it is
     * unknown.
     */
    public int size() {
        assertOpen();
        // -1 marks a size not yet asked for. The provider is asked once, and Integer.MAX_VALUE is
        // cached like any other size.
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
        // Marked closed before the provider is closed, so a failing close is not retried and the
        // list still counts as closed.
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
