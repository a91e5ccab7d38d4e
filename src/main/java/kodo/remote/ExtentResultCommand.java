package kodo.remote;

/**
 * Iterates an extent on the server and pages its result.
 */
class ExtentResultCommand
    extends ResultCommand
{
    private final ClientExtent _extent;
    private final Class _candidate;

    public ExtentResultCommand(ClientExtent extent, Class candidate)
    {
        super((byte) 20);
        _extent = extent;
        _candidate = candidate;
    }

    protected void execute(JDOContextFactory context)
    {
        throw new UnsupportedOperationException("#10");
    }
}
