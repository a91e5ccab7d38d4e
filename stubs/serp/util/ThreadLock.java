/*
 * Stand-in for serp.util.ThreadLock, outside code that no registry serves.
 * Written from the project's calls to it.
 */
package serp.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A re-entrant lock.
 */
public class ThreadLock {

    private final ReentrantLock _lock = new ReentrantLock();

    public void lock() {
        _lock.lock();
    }

    public void unlock() {
        _lock.unlock();
    }

    /**
     * Whether the current thread holds the lock.
     */
    public boolean isLocked() {
        return _lock.isHeldByCurrentThread();
    }
}
