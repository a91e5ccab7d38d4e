package kodo.remote;

import com.belridex.remote.Command;

/**
 * A command sent from a remote client to the persistence manager server.
 * The client sends it through {@link com.belridex.remote.CommandIO}; the
 * server rebuilds it from its code, executes it and sends the response.
 */
public abstract class JDOCommand
    extends Command
{
    /**
     * @param code the code identifying the command type
     */
    protected JDOCommand(byte code)
    {
        // The server rebuilds the command from this code, so each command type needs a code of its
        // own.
        super(code);
    }

    /**
     * The id of the server-side context this command targets.
     */
    protected Object getClientId()
    {
        // ClientStoreManager sets it to its server-side persistence manager's id when it is still
        // unset at send.
        return super.getClientId();
    }

    /**
     * Execute the command on the server.
     */
    protected abstract void execute(JDOContextFactory context);
}
