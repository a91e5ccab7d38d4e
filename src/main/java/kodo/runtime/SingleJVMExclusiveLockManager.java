package kodo.runtime;

/**
 * Lock manager with exclusive per-instance locks shared by all persistence
 * managers of the JVM. A lock that is not obtained within the timeout ends
 * in a {@link kodo.util.LockTimedOutException}; locks are released at the
 * end of the transaction.
 */
public class SingleJVMExclusiveLockManager
    extends AbstractLockManager {

    public void lock(KodoStateManager sm, int level, int timeout,
        Object conn) {
        throw new UnsupportedOperationException("#7");
    }

    public void release(KodoStateManager sm) {
        throw new UnsupportedOperationException("#7");
    }

    public int getLockLevel(KodoStateManager sm) {
        throw new UnsupportedOperationException("#7");
    }
}
