package kodo.remote;

import com.belridex.rop.ResultObjectProvider;

import kodo.runtime.FetchConfiguration;

/**
 * Reads a server-side {@link Result} page by page through
 * {@link ResultCommand}s; the page size is the fetch batch size.
 */
abstract class ClientResultObjectProvider
    implements ResultObjectProvider
{
    private final ClientStoreManager _store;
    private final FetchConfiguration _fetch;

    public ClientResultObjectProvider(ClientStoreManager store,
        FetchConfiguration fetch)
    {
        _store = store;
        _fetch = fetch;
    }

    /**
     * Return a new command fetching a page of the result.
     */
    protected abstract ResultCommand newResultCommand();

    /**
     * Whether the initializing request already returns the first page.
     */
    protected abstract boolean getResultsOnInitialize();

    /**
     * Called with each response, to read extra state from it. Does nothing
     * here.
     */
    protected void setResponseState(ResultCommand cmd)
    {
    }

    public boolean supportsRandomAccess()
    {
        throw new UnsupportedOperationException("#10");
    }

    public void open()
        throws Exception
    {
        throw new UnsupportedOperationException("#10");
    }

    public Object getResultObject()
        throws Exception
    {
        throw new UnsupportedOperationException("#10");
    }

    public boolean next()
        throws Exception
    {
        throw new UnsupportedOperationException("#10");
    }

    public boolean absolute(int pos)
        throws Exception
    {
        throw new UnsupportedOperationException("#10");
    }

    public int size()
        throws Exception
    {
        throw new UnsupportedOperationException("#10");
    }

    public void reset()
        throws Exception
    {
        throw new UnsupportedOperationException("#10");
    }

    public void close()
        throws Exception
    {
        throw new UnsupportedOperationException("#10");
    }

    public void handleCheckedException(Exception e)
    {
        throw new UnsupportedOperationException("#10");
    }
}
