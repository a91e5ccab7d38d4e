package kodo.remote;

import java.util.List;

import javax.jdo.Query;

/**
 * Server-side handle to a query or extent result paged to a client.
 */
class Result
{
    private final List _list;
    private final Query _query;

    /**
     * @param list the result objects
     * @param query the query to close the result with, or null
     */
    public Result(List list, Query query)
    {
        _list = list;
        _query = query;
    }

    /**
     * The number of objects in the result.
     */
    public int size()
    {
        return _list.size();
    }

    /**
     * Up to <code>count</code> objects from index <code>start</code>, in
     * their travelling form.
     */
    public Object[] get(int start, int count)
    {
        // Long arithmetic keeps start + count from overflowing. For start 10 and count
        // Integer.MAX_VALUE, end becomes the list size rather than a negative number.
        int end = (int) Math.min((long) start + count, _list.size());
        // A start at or past the end, or a count of zero or less, gives an empty page.
        if (start >= end)
            return new Object[0];
        Object[] page = new Object[end - start];
        for (int i = 0; i < page.length; i++)
            page[i] = ObjectReference.toWire(_list.get(start + i));
        return page;
    }

    /**
     * Free the result.
     */
    public void close()
    {
        // Extent results carry no query, so there is nothing to close.
        if (_query != null)
            _query.closeAll();
    }
}
