package kodo.datacache;

import com.belridex.rop.ResultList;

import java.util.RandomAccess;

/**
 * {@link CachingList} over a result list with random access.
 */
public class CachingRandomAccessList
    extends CachingList
    implements RandomAccess
{
    public CachingRandomAccessList(ResultList delegate, QueryKey key,
        QueryCache cache) {
        super(delegate, key, cache);
    }
}
