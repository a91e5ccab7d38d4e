/*
 * Asks the server's store for the next value of a class's sequence. The request carries only the
 * class, the server takes the number from its store manager's sequence generator, and the response
 * carries only that number back as a long.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Remote command for the next value of a class's sequence.
 */
class GetNextSequenceCommand
    extends PersistenceManagerCommand
{
    private Class _cls = null;
    private long _number = 0;

    public GetNextSequenceCommand()
    {
        super((byte) 22);
    }

    public GetNextSequenceCommand(Class cls)
    {
        this();
        _cls = cls;
    }

    /**
     * The sequence value. Valid after the command has been executed.
     */
    public long getNumber()
    {
        return _number;
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        // The generator comes from the server-side store manager on each execution; the client
        // sees only the returned long.
        _number = pm.getStoreManager(true).getSequenceGenerator(_cls).next();
    }

    protected void read(ObjectInput in) throws Exception
    {
        _cls = (Class) in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        out.writeObject(_cls);
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        _number = in.readLong();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeLong(_number);
    }
}
