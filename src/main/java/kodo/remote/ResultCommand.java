package kodo.remote;

/**
 * A command paging a server-side {@link Result} to a
 * {@link ClientResultObjectProvider}.
 */
abstract class ResultCommand
    extends JDOCommand
{
    private boolean _initialize = false;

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
}
