package kodo.runtime;

/**
 * Lock manager that takes no locks. The default.
 */
public class NoLockManager
    extends AbstractLockManager {

    /**
     * Records nothing.
     */
    public void lock(KodoStateManager sm, int level, int timeout,
        Object conn) {
    }

    /**
     * Nothing to release.
     */
    public void release(KodoStateManager sm) {
    }

    /**
     * Always 0: nothing is locked.
     */
    public int getLockLevel(KodoStateManager sm) {
        // A caller cannot tell from this value whether a lock was ever requested.
        return 0;
    }
}
