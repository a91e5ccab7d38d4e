/*
 * Walks a list as a result provider: a cursor starting at -1 moves forward with next or jumps with
 * absolute, and getResultObject reads the element under it.
 */
package com.belridex.rop;

import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Provides the elements of a list, with random access.
 *
 * @nojavadoc
 */
public class ListResultObjectProvider implements ResultObjectProvider {
    private final List _list;
    private int _idx = -1;

    public ListResultObjectProvider(List list) {
        _list = list;
    }

    public boolean supportsRandomAccess() {
        return true;
    }

    public void open() {
        _idx = -1;
    }

    public Object getResultObject() {
        if (_idx < 0 || _idx >= _list.size())
            throw new NoSuchElementException(String.valueOf(_idx));
        return _list.get(_idx);
    }

    public boolean next() {
        // The cursor stops at size, so next keeps returning false past the end; e.g. with two
        // elements it moves -1, 0, 1, 2 and then stays at 2.
        if (_idx < _list.size())
            _idx++;
        return _idx < _list.size();
    }

    public boolean absolute(int pos) {
        if (pos < 0 || pos >= _list.size())
            return false;
        _idx = pos;
        return true;
    }

    public int size() {
        return _list.size();
    }

    public void reset() {
        _idx = -1;
    }

    public void close() {
    }

    public void handleCheckedException(Exception e) {
        throw new NestableRuntimeException(e);
    }
}
