/*
 * Remote command that asks a persistence manager to cancel all its queries and carries back
 * whether anything was canceled; the request body is empty, and only the boolean result travels in
 * the response.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Command to cancel all queries.
 *
 */
class CancelAllCommand
    extends PersistenceManagerCommand
{
    /**
     * Result of cancelAll; stays false until execute runs or a response is read.
     */
    private boolean _canceled = false;

    public CancelAllCommand()
    {
        super((byte) 23);
    }

    public boolean canceled()
    {
        return _canceled;
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        _canceled = ((KodoPersistenceManager) pm).cancelAll();
    }

    protected void read(ObjectInput in) throws Exception
    {
    }

    protected void write(ObjectOutput out) throws Exception
    {
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        _canceled = in.readBoolean();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeBoolean(_canceled);
    }
}
