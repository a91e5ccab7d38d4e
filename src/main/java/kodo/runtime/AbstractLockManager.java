/*
 * Holds the shared state for lock managers: the owning persistence manager and its runtime log,
 * both set by setPersistenceManager, which must run before subclasses use them. Bulk locking
 * passes each element to the subclass's lock method in turn, and the transaction and close hooks
 * do nothing unless a subclass overrides them.
 */
package kodo.runtime;

import com.belridex.log.Log;

import java.util.Collection;
import java.util.Iterator;

/**
 * Base class for lock managers; general mechanisms not related to any
 * specific locking strategy.
 *
 * @see LockManager
 */
public abstract class AbstractLockManager
    implements LockManager
{
    protected KodoPersistenceManager pm;
    protected Log log;

    public AbstractLockManager()
    {
    }
    
    public void setPersistenceManager(KodoPersistenceManager kpm)
    {
        this.pm = kpm;
        this.log = kpm.getConfiguration().getLog("kodo.Runtime");
    }

    public KodoPersistenceManager getPersistenceManager()
    {
        return pm;
    }

    public void lockAll(Collection sms, int level, int timeout, Object conn)
    {
        Iterator itr = sms.iterator();
        while (itr.hasNext()) {
            // Each element must be a KodoStateManager or the cast throws; locks are requested in
            // the collection's iteration order.
            KodoStateManager sm = (KodoStateManager) itr.next();
            lock(sm, level, timeout, conn);
        }
    }

    /**
     * Implementation does nothing.
     */
    public void beginTransaction() { }

    /**
     * Implementation does nothing.
     */
    public void endTransaction() { }

    /**
     * Implementation does nothing.
     */
    public void close()
    {
    }

    public abstract void release(KodoStateManager sm);

    public abstract void lock(KodoStateManager sm, int level, int timeout,
        Object conn);

    public abstract int getLockLevel(KodoStateManager sm);
}
