package kodo.remote;

/**
 * Frees the server-side persistence manager or result the client id
 * targets.
 */
class CloseCommand
    extends JDOCommand
{
    public CloseCommand()
    {
        super((byte) 8);
    }

    protected void execute(JDOContextFactory context)
    {
        // The id may name a persistence manager or a result; both live in the same registry.
        context.removeContext(getClientId());
    }
}
