package kodo.datacache;

import com.belridex.rop.ResultList;

import java.util.AbstractList;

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
    // read by the caching that issue #7 adds
    private final QueryKey _key;
    private final QueryCache _cache;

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

    public Object get(int index) {
        throw new UnsupportedOperationException("#7");
    }

    public int size() {
        throw new UnsupportedOperationException("#7");
    }

    /**
     * Stop recording; nothing will be stored in the cache.
     */
    public void abortCaching() {
        throw new UnsupportedOperationException("#7");
    }

    public void close() {
        throw new UnsupportedOperationException("#7");
    }

    public boolean isClosed() {
        throw new UnsupportedOperationException("#7");
    }
}
