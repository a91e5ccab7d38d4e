/*
 * Combines several result object providers into one forward-only provider. open and reset pass
 * through to every provider and then rebuild a single iterator over them. With no comparator, that
 * iterator chains the providers and yields each one's results in array order; with a comparator,
 * it collates them by that comparator. next advances that iterator and keeps the object for
 * getResultObject, so open must run before next. close closes every provider, and size sums their
 * sizes once and caches the total.
 */
package com.belridex.rop;

import com.belridex.util.PatchedIteratorChain;

import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.collections.iterators.CollatingIterator;

/**
 * Allows result object providers of the same type to be chained.
 *
 * @nojavadoc
 */
public class MergedResultObjectProvider implements ResultObjectProvider {
    private final ResultObjectProvider[] _rops;
    private final Comparator _order;

    /**
     * -1 means not yet computed; size fills it on its first call and returns the cached value
     * afterwards.
     */
    private int _size = -1;
    private Object _cur = null;
    private Iterator _itr = null;

    public MergedResultObjectProvider(ResultObjectProvider[] rops) {
        this(rops, null);
    }

    public MergedResultObjectProvider(ResultObjectProvider[] rops, Comparator order) {
        _rops = rops;
        _order = order;
    }

    public boolean supportsRandomAccess() {
        return false;
    }

    public void open() throws Exception {
        for (int i = 0; i < _rops.length; i++)
            _rops[i].open();
        init();
    }

    public boolean absolute(int pos) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int size() throws Exception {
        if (_size != -1)
            return _size;

        int total = 0;
        for (int i = 0; i < _rops.length; i++) {
            int size = _rops[i].size();
            // an unknown size makes the whole size unknown
            if (size == Integer.MAX_VALUE) {
                total = size;
                break;
            }

            total += size;
        }

        // For sizes 3 and 4 the total is 7; for 3 and Integer.MAX_VALUE it stays
        // Integer.MAX_VALUE, because the loop stops there.
        _size = total;
        return _size;
    }

    public void reset() throws Exception {
        for (int i = 0; i < _rops.length; i++)
            _rops[i].reset();
        init();
    }

    public void close() throws Exception {
        Exception err = null;
        for (int i = 0; i < _rops.length; i++) {
            try {
                _rops[i].close();
            } catch (Exception e) {
                if (err == null)
                    err = e;
            }
        }

        // after we've gotten rid of every resource that we can,
        // throw the first exception we received
        if (err != null)
            throw err;
    }

    public void handleCheckedException(Exception e) {
        _rops[0].handleCheckedException(e);
    }

    public boolean next() throws Exception {
        if (!_itr.hasNext())
            return false;

        _cur = _itr.next();
        return true;
    }

    public Object getResultObject() throws Exception {
        return _cur;
    }

    private void init() {
        ResultObjectProviderIterator[] itrs =
                new ResultObjectProviderIterator[_rops.length];

        for (int i = 0; i < itrs.length; i++) {
            itrs[i] = new ResultObjectProviderIterator(_rops[i]);
            // This class opens, resets and closes the providers itself, so each wrapper is marked
            // as already opened and without cleanup.
            itrs[i].setOpened(true);
            itrs[i].setCleanup(false);
        }

        if (_order == null)
            _itr = new PatchedIteratorChain(itrs);
        else
            _itr = new CollatingIterator(_order, itrs);
    }
}
