package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Makes the server-side persistence manager of a client persistence
 * manager; its response is the id that targets it.
 */
class ConnectCommand
    extends JDOCommand
{
    private Object _id = null;

    public ConnectCommand()
    {
        super((byte) 3);
    }

    /**
     * The id of the new server-side persistence manager.
     */
    public Object getPersistenceManagerId()
    {
        return _id;
    }

    protected void execute(JDOContextFactory context)
    {
        // Runs on the server: the new persistence manager is registered and its id sent back.
        _id = context.addContext(context.newPersistenceManager());
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        // The id stays null on the client until the response is read.
        _id = in.readObject();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeObject(_id);
    }
}
