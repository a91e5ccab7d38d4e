package kodo.remote;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * A command executed on the client's persistence manager on the server.
 */
abstract class PersistenceManagerCommand
    extends JDOCommand
{
    protected PersistenceManagerCommand(byte code)
    {
        super(code);
    }

    /**
     * Looks up the client's persistence manager and executes on it.
     */
    protected void execute(JDOContextFactory context)
    {
        // The command's client id is the id of the context holding this client's persistence
        // manager.
        execute((KodoPersistenceManagerSPI) context.getContext
            (getClientId()));
    }

    /**
     * Execute the command on the given persistence manager.
     */
    public abstract void execute(KodoPersistenceManagerSPI pm);
}
