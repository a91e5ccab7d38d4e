package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Iterates an extent on the server and pages its result.
 */
class ExtentResultCommand
    extends ResultCommand
{
    private Class _candidate = null;
    private boolean _subs = false;

    public ExtentResultCommand()
    {
        super((byte) 20);
    }

    public ExtentResultCommand(ClientExtent extent, Class candidate)
    {
        this();
        _candidate = candidate;
        // The subclass flag comes from the extent; the candidate class is passed separately.
        _subs = extent.hasSubclasses();
    }

    protected Result newResult(KodoPersistenceManagerSPI pm)
    {
        // the client's changes reach the server's datastore transaction
        // through its store, never its cache
        KodoExtent extent = (KodoExtent) pm.getExtent(_candidate, _subs);
        extent.setIgnoreCache(true);
        // The extent is listed at once on the server; the result then serves pages from the list.
        return new Result(extent.list(), null);
    }

    protected void read(ObjectInput in) throws Exception
    {
        super.read(in);
        // Read in the same order as written: the superclass fields first, then candidate, then
        // flag.
        _candidate = (Class) in.readObject();
        _subs = in.readBoolean();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        super.write(out);
        out.writeObject(_candidate);
        out.writeBoolean(_subs);
    }
}
