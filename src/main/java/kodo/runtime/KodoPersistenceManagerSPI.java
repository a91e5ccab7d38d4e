package kodo.runtime;

/**
 * Internal view of a {@link KodoPersistenceManager} for the parts of the
 * runtime that work under it.
 */
public interface KodoPersistenceManagerSPI
    extends KodoPersistenceManager {

    /**
     * Throw a user exception if this manager is closed.
     */
    public void assertOpen();

    /**
     * Throw a user exception if no transaction is active.
     */
    public void assertActiveTransaction();

    /**
     * Throw a user exception if no transaction is active and
     * nontransactional reads are off.
     */
    public void assertNontransactionalRead();

    /**
     * Return the store manager.
     *
     * @param connect true if the caller needs a live datastore connection
     */
    public StoreManager getStoreManager(boolean connect);

    /**
     * Return the lock manager.
     */
    public LockManager getLockManager();

    /**
     * Return a new state manager for an embedded instance owned by the
     * given field of the given owner.
     *
     * @param pc the embedded instance, or null to create a new one
     */
    public KodoStateManager makeEmbedded(Object pc, KodoStateManager owner,
        int field);

    /**
     * Return the managed instance of the given object id: the cached one
     * if any, else a new one initialized by
     * {@link StoreManager#initialize}; null if the datastore has no record
     * for the id. Stores call this for each instance they read.
     *
     * @param context a datastore result positioned on the record, or null
     */
    public Object find(Object oid, FetchConfiguration fetch, Object context);
}
