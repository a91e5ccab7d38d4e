package kodo.datacache;

import com.belridex.rop.ResultList;

import java.util.AbstractList;
import java.util.Arrays;

import javax.jdo.JDOHelper;

/**
 * A query result that records the object id of each element as the user
 * reads it. Once the whole list has been read, the ids are stored in the
 * query cache under the query's key; after {@link #abortCaching} or
 * {@link #close} nothing is stored.
 */
public abstract class CachingList
    extends AbstractList
    implements ResultList
{
    private final ResultList _delegate;
    private final QueryKey _key;
    private final QueryCache _cache;
    private Object[] _oids = null;
    private int _recorded = 0;
    private boolean _caching = true;

    protected CachingList(ResultList delegate, QueryKey key,
        QueryCache cache) {
        _delegate = delegate;
        _key = key;
        _cache = cache;
    }

    /**
     * The wrapped result list.
     */
    public Object getDelegate() {
        return _delegate;
    }

    /**
     * Records the element's object id; a non-persistent element stops the
     * caching.
     */
    public Object get(int index) {
        Object val = _delegate.get(index);
        synchronized (this) {
            if (!_caching)
                return val;
            Object oid = JDOHelper.getObjectId(val);
            if (oid == null) {
                _caching = false;
                return val;
            }
            if (_oids == null) {
                // a size the list does not know yet
                if (_delegate.size() == Integer.MAX_VALUE) {
                    _caching = false;
                    return val;
                }
                _oids = new Object[_delegate.size()];
            }
            if (_oids[index] == null) {
                _oids[index] = oid;
                if (++_recorded == _oids.length) {
                    _cache.put(_key, Arrays.asList(_oids));
                    _caching = false;
                }
            }
        }
        return val;
    }

    public int size() {
        return _delegate.size();
    }

    /**
     * Stop recording; nothing will be stored in the cache.
     */
    public synchronized void abortCaching() {
        _caching = false;
    }

    public void close() {
        abortCaching();
        _delegate.close();
    }

    public boolean isClosed() {
        return _delegate.isClosed();
    }
}
