package kodo.remote;

import com.belridex.rop.ResultObjectProvider;

import javax.jdo.JDODataStoreException;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Reads a server-side {@link Result} page by page through
 * {@link ResultCommand}s; the page size is the fetch batch size (all
 * objects at once when it is not positive). Persistent objects come as
 * ids and are found in the client's persistence manager.
 */
abstract class ClientResultObjectProvider
    implements ResultObjectProvider
{
    private final ClientStoreManager _store;
    private final FetchConfiguration _fetch;
    private Object _resultId = null;
    private Object[] _page = null;
    private int _pageStart = 0;
    private int _index = -1;
    private int _size = -1;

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

    private int getPageSize()
    {
        int size = _fetch.getFetchBatchSize();
        // A non-positive batch size makes one page hold the whole result.
        return (size > 0) ? size : Integer.MAX_VALUE;
    }

    public boolean supportsRandomAccess()
    {
        return true;
    }

    public void open()
        throws Exception
    {
        ResultCommand cmd = newResultCommand();
        cmd.setInitialize(true);
        // With a range length of 0 the initializing request only makes the server-side result; the
        // first page is then fetched by the first absolute call.
        cmd.setRange(0, (getResultsOnInitialize()) ? getPageSize() : 0);
        _store.send(cmd);
        setResponseState(cmd);
        _resultId = cmd.getResultId();
        _page = cmd.getPage();
        _pageStart = 0;
        _index = -1;
    }

    public Object getResultObject()
        throws Exception
    {
        // _index is absolute, so subtract the page start. Only valid after absolute returned true.
        return ObjectReference.fromWire(_page[_index - _pageStart],
            (KodoPersistenceManagerSPI) _store.getPersistenceManager(),
            _fetch);
    }

    public boolean next()
        throws Exception
    {
        return absolute(_index + 1);
    }

    public boolean absolute(int pos)
        throws Exception
    {
        // The position is kept even when out of range, so next continues from it.
        _index = pos;
        if (pos < 0)
            return false;
        // Inside the current page: no round trip.
        if (pos >= _pageStart && pos < _pageStart + _page.length)
            return true;
        // The size is known only after size() was called; until then a position past the end costs
        // a request.
        if (_size >= 0 && pos >= _size)
            return false;

        ResultCommand cmd = newResultCommand();
        cmd.setClientId(_resultId);
        cmd.setRange(pos, getPageSize());
        _store.send(cmd);
        setResponseState(cmd);
        _page = cmd.getPage();
        // The page starts at the requested position, e.g. batch size 50 and absolute(120) fetch
        // 120 to 169.
        _pageStart = pos;
        // An empty page means pos is past the end.
        return _page.length > 0;
    }

    public int size()
        throws Exception
    {
        if (_size < 0) {
            ResultSizeCommand cmd = new ResultSizeCommand();
            cmd.setClientId(_resultId);
            _store.send(cmd);
            _size = cmd.size();
        }
        return _size;
    }

    public void reset()
        throws Exception
    {
        _index = -1;
    }

    /**
     * Free the server-side result.
     */
    public void close()
        throws Exception
    {
        if (_resultId == null)
            return;
        CloseCommand cmd = new CloseCommand();
        cmd.setClientId(_resultId);
        // The id is cleared before sending, so a failing send never leads to a second close.
        _resultId = null;
        _page = null;
        _store.send(cmd);
    }

    public void handleCheckedException(Exception e)
    {
        throw new JDODataStoreException(e.toString(), e);
    }
}
