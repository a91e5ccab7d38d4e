package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.JDOOptimisticVerificationException;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Writes the changes of client state managers through the server's store.
 * Its response is, per instance, what the store set while writing: the
 * id (e.g. from an auto-increment column), the next version, and stored
 * field values. A verification failure comes back with the ids of the
 * failed objects in their place.
 */
class FlushCommand
    extends PersistenceManagerCommand
{
    private ObjectData[] _data = null;

    public FlushCommand()
    {
        super((byte) 5);
    }

    public FlushCommand(ObjectData[] data)
    {
        this();
        _data = data;
    }

    /**
     * The state set by the store, in the order of the request.
     */
    public ObjectData[] getData()
    {
        return _data;
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        List sms = new ArrayList(_data.length);
        for (int i = 0; i < _data.length; i++)
            sms.add(new ServerStateManager(pm, _data[i]));
        try {
            pm.getStoreManager(true).flush(sms);
        } catch (JDOOptimisticVerificationException ove) {
            throw failedObjectIds(ove, sms);
        }
        for (int i = 0; i < _data.length; i++)
            _data[i] = ((ServerStateManager) sms.get(i)).getData(false);
    }

    /**
     * The failure with each failed object replaced by its id.
     */
    private static JDOOptimisticVerificationException failedObjectIds
        (JDOOptimisticVerificationException ove, List sms)
    {
        Throwable[] nested = ove.getNestedExceptions();
        Throwable[] ids = new Throwable[(nested == null) ? 0 : nested.length];
        Object failed;
        ServerStateManager sm;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nested[i];
            failed = (nested[i] instanceof JDOException)
                ? ((JDOException) nested[i]).getFailedObject() : null;
            for (Iterator itr = sms.iterator(); failed != null
                && itr.hasNext();) {
                sm = (ServerStateManager) itr.next();
                if (sm.getPersistenceCapable() == failed)
                    ids[i] = new JDOOptimisticVerificationException
                        (nested[i].getMessage(), sm.getObjectId(true, true));
            }
        }
        return new JDOOptimisticVerificationException(ove.getMessage(), ids);
    }

    protected void read(ObjectInput in) throws Exception
    {
        _data = (ObjectData[]) in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception
    {
        out.writeObject(_data);
    }

    protected void readResponse(ObjectInput in) throws Exception
    {
        _data = (ObjectData[]) in.readObject();
    }

    protected void writeResponse(ObjectOutput out) throws Exception
    {
        out.writeObject(_data);
    }
}
