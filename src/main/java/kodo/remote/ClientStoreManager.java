package kodo.remote;

import com.belridex.remote.CommandIO;

import java.util.BitSet;
import java.util.Collection;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.Query;

import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoHelper;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.StoreManager;

import serp.util.Localizer;

/**
 * {@link StoreManager} of a remote client: every datastore operation is
 * sent as a {@link JDOCommand} to the persistence manager server, where
 * a persistence manager of its own stands for this store's one. It is
 * made on the first command; the client's settings are sent along
 * whenever they changed since the last command.
 */
public class ClientStoreManager
    implements StoreManager
{
    private static final Localizer _loc = Localizer.forPackage
        (ClientStoreManager.class);

    private KodoPersistenceManager _pm = null;
    private Object _id = null;
    private PersistenceManagerFlags _flags = null;
    private boolean _begun = false;

    public void setPersistenceManager(KodoPersistenceManager pm)
    {
        _pm = pm;
    }

    public KodoPersistenceManager getPersistenceManager()
    {
        return _pm;
    }

    private CommandIO getCommandIO()
    {
        return ((ClientConfiguration) _pm.getConfiguration()).getCommandIO();
    }

    /**
     * Send the command to the server and read its response into it. An
     * exception raised on the server is thrown here; a failed connection
     * is thrown as a <code>JDODataStoreException</code>. A command without
     * a client id targets this store's server-side persistence manager.
     */
    public void send(JDOCommand cmd)
    {
        // Connects on the first command, and again after a failed send cleared the id.
        if (_id == null) {
            ConnectCommand connect = new ConnectCommand();
            send(getCommandIO(), connect);
            _id = connect.getPersistenceManagerId();
        }

        // Compared on every command; a null _flags, after a failure, forces the settings onto the
        // new server-side persistence manager.
        PersistenceManagerFlags flags = new PersistenceManagerFlags(_pm);
        if (!flags.equals(_flags)) {
            ChangeSettingsCommand settings = new ChangeSettingsCommand(flags);
            settings.setClientId(_id);
            send(getCommandIO(), settings);
            _flags = flags;
        }

        // Commands that already carry an id, e.g. of a result, keep it.
        if (cmd.getClientId() == null)
            cmd.setClientId(_id);
        send(getCommandIO(), cmd);
    }

    private void send(CommandIO io, JDOCommand cmd)
    {
        try {
            io.send(cmd);
        } catch (RuntimeException re) {
            // Runtime exceptions, such as those raised on the server, pass as they are and leave
            // the connection in place.
            throw re;
        } catch (Exception e) {
            // the connection is lost, and the server's state with it; the
            // next command connects anew
            if (_pm.getConfiguration() instanceof ClientConfigurationImpl)
                ((ClientConfigurationImpl) _pm.getConfiguration()).
                    resetCommandIO(io);
            else
                KodoHelper.close(io);
            // The server-side persistence manager and its transaction are gone with the
            // connection.
            _id = null;
            _flags = null;
            _begun = false;
            throw new JDODataStoreException(_loc.get("send-failed",
                e.toString()), e);
        }
    }

    /**
     * True while a server-side transaction is begun.
     */
    public boolean hasConnection()
    {
        return _begun;
    }

    public void begin()
    {
        send(new BeginCommand());
        // Set only once the begin succeeded.
        _begun = true;
    }

    public void commit()
    {
        try {
            send(new CommitCommand());
        } finally {
            // Whether the commit succeeds or fails, no server-side transaction counts as begun.
            _begun = false;
        }
    }

    public void rollback()
    {
        try {
            send(new RollbackCommand());
        } finally {
            _begun = false;
        }
    }

    /**
     * Send the state managers' state to the server's store; what the store
     * set while writing (ids, next versions, field values) is set back.
     */
    public void flush(Collection sms)
    {
        // The array fixes the order; the response data is matched to it by index.
        KodoStateManager[] arr = (KodoStateManager[]) sms.toArray
            (new KodoStateManager[sms.size()]);
        ObjectData[] data = new ObjectData[arr.length];
        for (int i = 0; i < arr.length; i++)
            data[i] = new ObjectData(arr[i]);
        FlushCommand cmd = new FlushCommand(data);
        try {
            send(cmd);
        } catch (JDOOptimisticVerificationException ove) {
            // The server names failed objects by id; they are swapped for the client's instances.
            throw failedObjects(ove, arr);
        }

        data = cmd.getData();
        for (int i = 0; i < arr.length; i++) {
            // The store may have given a new id, e.g. from an auto-increment column.
            if (!data[i].oid.equals(arr[i].getObjectId(true, true)))
                arr[i].setTransactionalObjectId(data[i].oid);
            if (data[i].hasNextVersion)
                arr[i].setNextVersion(data[i].nextVersion);
            // A null field set stores every loaded value.
            data[i].store(arr[i], null, getSPI(), _pm.getFetchConfiguration());
        }
    }

    /**
     * The failure with the ids the server gives as failed objects
     * replaced by the instances.
     */
    private static JDOOptimisticVerificationException failedObjects
        (JDOOptimisticVerificationException ove, KodoStateManager[] sms)
    {
        Throwable[] nested = ove.getNestedExceptions();
        // Without nested failures there are no ids to replace.
        if (nested == null)
            return ove;
        Object failed;
        for (int i = 0; i < nested.length; i++) {
            failed = (nested[i] instanceof JDOException)
                ? ((JDOException) nested[i]).getFailedObject() : null;
            // Ids are compared with equals, as they came across the wire.
            for (int j = 0; failed != null && j < sms.length; j++)
                if (failed.equals(sms[j].getObjectId(true, true)))
                    nested[i] = new JDOOptimisticVerificationException
                        (nested[i].getMessage(),
                        sms[j].getPersistenceCapable());
        }
        return new JDOOptimisticVerificationException(ove.getMessage(),
            nested);
    }

    private KodoPersistenceManagerSPI getSPI()
    {
        return (KodoPersistenceManagerSPI) _pm;
    }

    /**
     * Load the record on the server. The context is not used: results
     * from the server name their objects by id.
     */
    public boolean initialize(KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object context)
    {
        LoadCommand cmd = new LoadCommand(sm.getObjectId(true, true),
            sm.getMetaData().getDescribedType(), state.toString(), null);
        send(cmd);
        ObjectData data = cmd.getData();
        if (data == null)
            return false;
        // The server may report a subclass of the requested type.
        sm.initialize(data.type, state);
        data.store(sm, null, getSPI(), fetch);
        sm.setVersion(data.version);
        return true;
    }

    public boolean load(KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch)
    {
        LoadCommand cmd = new LoadCommand(sm.getObjectId(true, true),
            sm.getMetaData().getDescribedType(), sm.getJDOState().toString(),
            fields);
        send(cmd);
        ObjectData data = cmd.getData();
        if (data == null)
            return false;
        data.store(sm, fields, getSPI(), fetch);
        sm.setVersion(data.version);
        return true;
    }

    public Object newDataStoreId(ClassMetaData meta)
    {
        NewDataStoreIdCommand cmd = new NewDataStoreIdCommand
            (meta.getDescribedType());
        send(cmd);
        return cmd.getObjectId();
    }

    public KodoExtent newExtent(Class type, boolean subs)
    {
        return new ClientExtent(this, type, subs);
    }

    public Query newQuery(String language, Object template)
    {
        return new ClientQuery(this, language, template);
    }

    public SequenceGenerator getSequenceGenerator(Class type)
    {
        return new ClientSequenceGenerator(this, type);
    }

    /**
     * Cancel the server-side persistence manager's statements. The
     * command goes on a connection of its own, as the shared one waits
     * for the running command.
     */
    public boolean cancelAll()
    {
        // No server-side persistence manager yet: nothing to cancel.
        if (_id == null)
            return false;
        // A connection of its own, always closed in the finally block.
        CommandIO io = new CommandIO(_pm.getConfiguration().
            getPersistenceManagerServerInstance());
        try {
            CancelAllCommand cmd = new CancelAllCommand();
            cmd.setClientId(_id);
            try {
                io.send(cmd);
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                // only this connection failed; the shared one keeps its state
                throw new JDODataStoreException(_loc.get("send-failed",
                    e.toString()), e);
            }
            return cmd.canceled();
        } finally {
            KodoHelper.close(io);
        }
    }

    /**
     * Free the server-side persistence manager, if the server is still
     * there.
     */
    public void close()
    {
        // Never connected, or the connection was lost.
        if (_id == null)
            return;
        CloseCommand cmd = new CloseCommand();
        cmd.setClientId(_id);
        try {
            // The private send is used, so closing neither reconnects nor sends settings.
            send(getCommandIO(), cmd);
        } catch (RuntimeException re) {
        }
        // Cleared even when the close failed.
        _id = null;
    }
}
