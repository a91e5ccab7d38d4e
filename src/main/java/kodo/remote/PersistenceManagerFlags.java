package kodo.remote;

import java.io.Serializable;
import java.util.Arrays;

import javax.jdo.Transaction;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * The persistence manager and transaction settings of a client, sent to
 * its persistence manager on the server. The transaction mode is not
 * sent: the client's manager runs optimistic transactions itself and
 * begins the server's transaction only when it needs the datastore, so
 * the server's transactions are always datastore transactions. The server may
 * read outside a transaction whenever the client may: nontransactional
 * reads are on while the client's transaction is active.
 */
public class PersistenceManagerFlags
    implements Serializable
{
    private boolean _retainValues;
    private boolean _restoreValues;
    private boolean _nontransRead;
    private boolean _nontransWrite;
    private boolean _ignoreCache;
    private boolean _multithreaded;
    private int _fetchBatchSize;
    private String[] _fetchGroups;

    /**
     * The current settings of the given client persistence manager.
     */
    public PersistenceManagerFlags(KodoPersistenceManager pm)
    {
        Transaction tx = pm.currentTransaction();
        _retainValues = tx.getRetainValues();
        _restoreValues = tx.getRestoreValues();
        // Nontransactional reads are forced on while the client's transaction is active, because
        // the server's own transaction may not have begun yet.
        _nontransRead = tx.getNontransactionalRead() || tx.isActive();
        _nontransWrite = tx.getNontransactionalWrite();
        _ignoreCache = pm.getIgnoreCache();
        _multithreaded = pm.getMultithreaded();
        FetchConfiguration fetch = pm.getFetchConfiguration();
        _fetchBatchSize = fetch.getFetchBatchSize();
        _fetchGroups = fetch.getFetchGroups();
        // The groups are sorted so that equals and hashCode ignore their order: {"b", "a"} and
        // {"a", "b"} compare equal.
        Arrays.sort(_fetchGroups);
    }

    /**
     * Apply these settings to the given server-side persistence manager.
     */
    public void synch(KodoPersistenceManagerSPI pm)
    {
        Transaction tx = pm.currentTransaction();
        // Server transactions are always datastore transactions, whatever the server's manager had
        // before.
        if (tx.getOptimistic())
            tx.setOptimistic(false);
        tx.setRetainValues(_retainValues);
        tx.setRestoreValues(_restoreValues);
        tx.setNontransactionalRead(_nontransRead);
        tx.setNontransactionalWrite(_nontransWrite);
        pm.setIgnoreCache(_ignoreCache);
        pm.setMultithreaded(_multithreaded);
        FetchConfiguration fetch = pm.getFetchConfiguration();
        fetch.setFetchBatchSize(_fetchBatchSize);
        // The groups are cleared before adding, so groups the client dropped are dropped on the
        // server as well.
        fetch.clearFetchGroups();
        fetch.addFetchGroups(_fetchGroups);
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof PersistenceManagerFlags))
            return false;
        PersistenceManagerFlags flags = (PersistenceManagerFlags) other;
        return _retainValues == flags._retainValues
            && _restoreValues == flags._restoreValues
            && _nontransRead == flags._nontransRead
            && _nontransWrite == flags._nontransWrite
            && _ignoreCache == flags._ignoreCache
            && _multithreaded == flags._multithreaded
            && _fetchBatchSize == flags._fetchBatchSize
            && Arrays.equals(_fetchGroups, flags._fetchGroups);
    }

    public int hashCode()
    {
        // This uses only fields that equals compares, and the sorted groups, so equal flags always
        // hash alike.
        return _fetchBatchSize + Arrays.asList(_fetchGroups).hashCode();
    }
}
