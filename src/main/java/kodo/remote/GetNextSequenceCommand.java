package kodo.remote;

/**
 * Remote command for the next value of a class's sequence.
 */
class GetNextSequenceCommand
    extends JDOCommand
{
    private final Class _cls;
    private long _number = 0;

    public GetNextSequenceCommand(Class cls)
    {
        super((byte) 22);
        _cls = cls;
    }

    /**
     * The sequence value. Valid after the command has been executed.
     */
    public long getNumber()
    {
        return _number;
    }

    protected void execute(JDOContextFactory context)
    {
        throw new UnsupportedOperationException("#10");
    }
}
