package kodo.runtime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.util.LockTimedOutException;

/**
 * Lock manager with exclusive per-instance locks shared by all persistence
 * managers of the JVM. A lock that is not obtained within the timeout ends
 * in a {@link kodo.util.LockTimedOutException}; locks are released at the
 * end of the transaction.
 */
public class SingleJVMExclusiveLockManager
    extends AbstractLockManager {

    // object id -> owning lock manager, for the whole JVM
    private static final Map _owners = new HashMap();

    // object id -> Integer level of the locks this manager holds
    private final Map _levels = new HashMap();

    /**
     * Any level above 0 takes the instance's exclusive lock; waits for the
     * owner to release it, forever if the timeout is -1.
     */
    public void lock(KodoStateManager sm, int level, int timeout,
        Object conn) {
        if (level <= 0)
            return;
        Object oid = sm.getObjectId(true, false);
        synchronized (_owners) {
            // The deadline is fixed once, so time spent in earlier waits counts against the same
            // timeout.
            long end = System.currentTimeMillis() + timeout;
            Object owner;
            while ((owner = _owners.get(oid)) != null && owner != this) {
                // A negative timeout gives wait(0), which waits with no limit until notified; a
                // timeout of 0 fails at once whenever another manager holds the lock.
                long wait = (timeout < 0) ? 0
                    : end - System.currentTimeMillis();
                if (timeout >= 0 && wait <= 0)
                    throw new LockTimedOutException(sm.
                        getPersistenceCapable(), timeout);
                try {
                    // Waiting gives up the monitor on _owners. Release and endTransaction notify
                    // every waiter, and each one checks the owner again in the loop.
                    _owners.wait(wait);
                } catch (InterruptedException ie) {
                    // An interrupt ends the wait as a timeout, and the interrupted status is not
                    // kept.
                    throw new LockTimedOutException(sm.
                        getPersistenceCapable(), timeout);
                }
            }
            _owners.put(oid, this);
            // The recorded level only rises: asking again at a lower level keeps the higher one.
            if (level > getLockLevel(sm))
                _levels.put(oid, new Integer(level));
        }
    }

    public void release(KodoStateManager sm) {
        Object oid = sm.getObjectId(true, false);
        synchronized (_owners) {
            if (_owners.get(oid) == this)
                _owners.remove(oid);
            _levels.remove(oid);
            _owners.notifyAll();
        }
    }

    public int getLockLevel(KodoStateManager sm) {
        synchronized (_owners) {
            Integer level = (Integer) _levels.get(sm.getObjectId(true,
                false));
            return (level == null) ? 0 : level.intValue();
        }
    }

    /**
     * Release every lock of the transaction.
     */
    public void endTransaction() {
        synchronized (_owners) {
            for (Iterator itr = _owners.values().iterator(); itr.hasNext();)
                if (itr.next() == this)
                    itr.remove();
            _levels.clear();
            _owners.notifyAll();
        }
    }

    /**
     * Releases the locks still held.
     */
    public void close() {
        endTransaction();
    }
}
