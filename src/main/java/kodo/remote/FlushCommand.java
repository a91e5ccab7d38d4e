package kodo.remote;

import com.belridex.profile.ProfilingAgentProvider;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.Transaction;

import kodo.runtime.JDOState;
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
        // the instances new in this flush are not in the datastore yet:
        // references to them resolve to the state managers inserting them
        Map news = new HashMap();
        // Keyed by identity, so instances whose classes override equals are still told apart.
        Map newSMs = new IdentityHashMap();
        // The state managers are built on the proxy so references among instances new in this
        // flush resolve.
        KodoPersistenceManagerSPI flushPM = withNew(pm, news, newSMs);
        List sms = new ArrayList(_data.length);
        ServerStateManager sm;
        for (int i = 0; i < _data.length; i++) {
            sm = new ServerStateManager(flushPM, _data[i]);
            sms.add(sm);
            // Only new, unflushed instances are missing from the datastore; flushed ones can be
            // found there.
            if (sm.getJDOState() == JDOState.PNEW && !sm.isFlushed()) {
                news.put(_data[i].oid, sm.getPersistenceCapable());
                newSMs.put(sm.getPersistenceCapable(), sm);
            }
        }
        // Resolved only after every new instance is registered, so references to instances later
        // in the array resolve too.
        for (Iterator itr = sms.iterator(); itr.hasNext();)
            ((ServerStateManager) itr.next()).resolve();
        try {
            pm.getStoreManager(true).flush(sms);
        } catch (JDOOptimisticVerificationException ove) {
            // The client never sees the server's instances; ids are the name both sides share.
            throw failedObjectIds(ove, sms);
        }
        // Written back in place so the response keeps the order of the request.
        for (int i = 0; i < _data.length; i++)
            _data[i] = ((ServerStateManager) sms.get(i)).getData(false);
    }

    /**
     * The given persistence manager, but finding the given new instances
     * by their ids and giving their state managers.
     */
    private static KodoPersistenceManagerSPI withNew
        (final KodoPersistenceManagerSPI pm, final Map news, final Map sms)
    {
        return (KodoPersistenceManagerSPI) Proxy.newProxyInstance
            (KodoPersistenceManagerSPI.class.getClassLoader(), new Class[]{
            KodoPersistenceManagerSPI.class, Transaction.class,
            ProfilingAgentProvider.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable
            {
                // find takes an id as its first argument, getStateManager an instance.
                if (method.getName().equals("find")
                    && news.containsKey(args[0]))
                    return news.get(args[0]);
                if (method.getName().equals("getStateManager")
                    && sms.containsKey(args[0]))
                    return sms.get(args[0]);
                try {
                    return method.invoke(pm, args);
                } catch (InvocationTargetException ite) {
                    // Unwrapped so callers see the persistence manager's own exception instead of
                    // the reflection wrapper.
                    throw ite.getTargetException();
                }
            }
        });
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
            // Failures naming no instance of this flush are kept as they are.
            ids[i] = nested[i];
            failed = (nested[i] instanceof JDOException)
                ? ((JDOException) nested[i]).getFailedObject() : null;
            for (Iterator itr = sms.iterator(); failed != null
                && itr.hasNext();) {
                sm = (ServerStateManager) itr.next();
                // Compared by identity: these are the server's instances.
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
