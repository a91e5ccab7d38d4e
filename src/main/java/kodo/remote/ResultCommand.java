package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * A command paging a server-side {@link Result} to a
 * {@link ClientResultObjectProvider}. The initializing request targets the
 * persistence manager and makes the result; later ones target the result
 * by its id. Each answers the requested range of result objects.
 */
abstract class ResultCommand
    extends JDOCommand
{
    /**
     * Request fields: _initialize, _start and _count. Response fields: _resultId and _page.
     */
    private boolean _initialize = false;
    private int _start = 0;
    private int _count = 0;
    private Object _resultId = null;
    private Object[] _page = null;

    protected ResultCommand(byte code)
    {
        super(code);
    }

    /**
     * Whether this is the request that creates the server-side result.
     */
    public boolean getInitialize()
    {
        return _initialize;
    }

    /**
     * Whether this is the request that creates the server-side result.
     */
    public void setInitialize(boolean initialize)
    {
        _initialize = initialize;
    }

    /**
     * Request up to <code>count</code> objects from index
     * <code>start</code>.
     */
    public void setRange(int start, int count)
    {
        _start = start;
        _count = count;
    }

    /**
     * The id of the server-side result. Valid after the command has been
     * executed.
     */
    public Object getResultId()
    {
        return _resultId;
    }

    /**
     * The requested objects, in their travelling form. Valid after the
     * command has been executed.
     */
    public Object[] getPage()
    {
        return _page;
    }

    /**
     * Make the server-side result on the given persistence manager.
     */
    protected abstract Result newResult(KodoPersistenceManagerSPI pm);

    protected void execute(JDOContextFactory context)
    {
        Result result;
        // Here the client id names the persistence manager. The new result is registered as a
        // context, and its id goes back for later pages.
        if (_initialize) {
            result = newResult((KodoPersistenceManagerSPI) context.
                getContext(getClientId()));
            _resultId = context.addContext(result);
        } else {
            // On later requests the client id is the result's own id, so it is answered unchanged.
            result = (Result) context.getContext(getClientId());
            _resultId = getClientId();
        }
        // Every request answers a page, including the initializing one, so the first round trip
        // already brings data.
        _page = result.get(_start, _count);
    }

    protected void read(ObjectInput in) throws Exception
    {
        // The read order must match write exactly.
        _initialize = in.readBoolean();
        _start = in.readInt();
        _count = in.readInt();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        out.writeBoolean(_initialize);
        out.writeInt(_start);
        out.writeInt(_count);
    }

    /**
     * The read order must match writeResponse exactly.
     */
    protected void readResponse(ObjectInput in) throws Exception
    {
        _resultId = in.readObject();
        _page = (Object[]) in.readObject();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeObject(_resultId);
        out.writeObject(_page);
    }
}
