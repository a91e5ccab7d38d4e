package kodo.runtime;

import java.util.Collection;

/**
 * Handles obtaining and releasing locks on instances. Levels are those of
 * {@link FetchConfiguration}: 0 none, 10 read, 20 write. A timeout of -1
 * waits forever.
 */
public interface LockManager {

    /**
     * Set the persistence manager this lock manager works for.
     */
    public void setPersistenceManager(KodoPersistenceManager pm);

    /**
     * Return the persistence manager this lock manager works for.
     */
    public KodoPersistenceManager getPersistenceManager();

    /**
     * Lock the given instance at the given level.
     *
     * @param conn the datastore connection, if the lock needs one
     * @throws kodo.util.LockTimedOutException if the lock is not obtained
     * in time
     */
    public void lock(KodoStateManager sm, int level, int timeout,
        Object conn);

    /**
     * Lock all given state managers at the given level.
     */
    public void lockAll(Collection sms, int level, int timeout, Object conn);

    /**
     * Release the lock on the given instance.
     */
    public void release(KodoStateManager sm);

    /**
     * Return the level at which the given instance is locked.
     */
    public int getLockLevel(KodoStateManager sm);

    /**
     * Notification that a transaction has begun.
     */
    public void beginTransaction();

    /**
     * Notification that the transaction has ended; locks are released.
     */
    public void endTransaction();

    /**
     * Free any resources.
     */
    public void close();
}
