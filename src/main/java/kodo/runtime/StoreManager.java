package kodo.runtime;

import java.util.BitSet;
import java.util.Collection;

import javax.jdo.Query;

import kodo.meta.ClassMetaData;

/**
 * The datastore side of a persistence manager. Each persistence manager
 * has its own store manager, made by its factory.
 */
public interface StoreManager {

    /**
     * Bind this store manager to its persistence manager. Called once,
     * before any other method.
     */
    public void setPersistenceManager(KodoPersistenceManager pm);

    /**
     * Return the persistence manager this store manager works for.
     */
    public KodoPersistenceManager getPersistenceManager();

    /**
     * Return true if a datastore connection is currently held.
     */
    public boolean hasConnection();

    /**
     * Begin a datastore transaction and hold its connection until
     * {@link #commit} or {@link #rollback}; reads made meanwhile use it.
     * The persistence manager calls this when a datastore transaction
     * begins, and in an optimistic transaction just before its first
     * flush.
     */
    public void begin();

    /**
     * Commit the datastore transaction and release its connection.
     */
    public void commit();

    /**
     * Roll back the datastore transaction and release its connection.
     */
    public void rollback();

    /**
     * Write the changes of the given state managers to the datastore,
     * inside the transaction begun with {@link #begin}. Each state
     * manager's {@link KodoStateManager#getJDOState} tells the change:
     * PNEW not yet flushed is inserted, PNEW already flushed and PDIRTY
     * are updated, PDELETED and PNEWFLUSHEDDELETED are deleted. A write
     * matching no row through the version indicator fails with a
     * <code>javax.jdo.JDOOptimisticVerificationException</code> naming
     * the failed instances; other datastore errors fail with a
     * <code>javax.jdo.JDODataStoreException</code>.
     */
    public void flush(Collection sms);

    /**
     * Find the datastore record of the object id the state manager holds
     * (<code>sm.getObjectId(true, true)</code>; <code>sm.getMetaData()</code>
     * is the class the id names or a superclass of the record's class),
     * tell the state manager the record's class through
     * {@link KodoStateManager#initialize}, then load the fields of the
     * fetch configuration's groups (the default fetch group at least) and
     * the version through the state manager's store and setVersion
     * methods. Return false, without calling initialize, if there is no
     * record.
     *
     * @param state the state to pass on to initialize
     * @param context a datastore result positioned on the record, or
     * null to select the record
     */
    public boolean initialize(KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object context);

    /**
     * Load the given fields of an initialized instance, and its version,
     * through the state manager's store and setVersion methods; no other
     * field may be stored. Return false if the record is gone; the record
     * is looked for even when no field is given.
     */
    public boolean load(KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch);

    /**
     * Return a new datastore identity object id for a new instance of the
     * given class.
     */
    public Object newDataStoreId(ClassMetaData meta);

    /**
     * Return a new extent over the given class.
     */
    public KodoExtent newExtent(Class type, boolean subs);

    /**
     * Return a new query in the given language.
     *
     * @param template a query to copy the settings of, or null
     */
    public Query newQuery(String language, Object template);

    /**
     * Return the sequence generator for the given class.
     */
    public SequenceGenerator getSequenceGenerator(Class type);

    /**
     * Cancel all running statements. Return true if any was cancelled.
     */
    public boolean cancelAll();

    /**
     * Free the resources of this store manager.
     */
    public void close();
}
