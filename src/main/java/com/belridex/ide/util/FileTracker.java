/*
 * Watches files for changes by polling their modification times on a low-priority daemon thread,
 * and calls each registered FileListener when its file changes or disappears. track records a
 * listener and a baseline FileInfo for the file, and starts the worker on first use. The worker
 * sleeps for the interval and calls checkFiles, which compares each file with its baseline under
 * the lock and collects Update objects. It delivers them after releasing the lock. Registration
 * and checks share the ThreadLock, and shutdown clears the table and stops the worker.
 */
package com.belridex.ide.util;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeManager;
import com.belridex.ide.ShutdownListener;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import serp.util.ReferenceCollection;
import serp.util.ReferenceMap;
import serp.util.ThreadLock;

/**
 * Polls to check modification of registered files
 *
 */
public class FileTracker implements ShutdownListener {
    private final ThreadLock _lock = new ThreadLock();
    /**
     * Each File maps to the collection of its listeners; _info holds a FileInfo for the same key.
     */
    private final Map _tracked = new ReferenceMap(2, 0);
    private final Map _info = new ReferenceMap(2, 0);
    private final Worker _worker;

    public FileTracker() {
        // Polls every 2000 ms and registers with the IDE's manager for shutdown.
        this(2000, Ide.getManager());
    }

    public FileTracker(long interval, IdeManager manager) {
        _worker = new Worker(this, interval);
        if (manager != null)
            manager.addShutdownListener(this);
    }

    public void track(File f, FileListener listener) {
        _lock.lock();
        try {
            Collection listeners = (Collection)_tracked.get(f);
            if (listeners == null) {
                listeners = new ReferenceCollection(2, new HashSet());
                _tracked.put(f, listeners);
            }
            listeners.add(listener);
            // Each call replaces the file's baseline with its current state, so a change made
            // before this call that has not yet been polled is not reported.
            _info.put(f, new FileInfo(f));

            // The worker thread is started lazily by the first track call.
            if (!_worker.isAlive())
                _worker.start();
        } finally {
            _lock.unlock();
        }
    }

    public void stopTracking(File f, FileListener listener) {
        _lock.lock();
        try {
            Collection listeners = (Collection)_tracked.get(f);
            if (listeners != null)
                listeners.remove(listener);
            // The file entry is dropped once no listener remains, or when the file was never
            // tracked.
            if (listeners == null || listeners.size() == 0) {
                _tracked.remove(f);
                _info.remove(f);
            }
        } finally {
            _lock.unlock();
        }
    }

    public boolean shutdownStarting() {
        return true;
    }

    public void shutdownStarted() {
        _tracked.clear();
        if (_worker.isAlive())
            _worker.halt();
    }

    public void checkFiles() {
        Collection updates = new LinkedList();
        _lock.lock();
        try {
            List toRemove = new LinkedList();
            Iterator i = _tracked.keySet().iterator();
            while (i.hasNext()) {
                File track = (File)i.next();
                Collection listeners = (Collection)_tracked.get(track);
                // Files left with no listeners are only marked here and removed after the loop, so
                // the key set is not changed while it is being iterated.
                if (listeners.size() == 0)
                    toRemove.add(track);

                FileInfo info = (FileInfo)_info.get(track);
                if (info != null && info.update(track)) {
                    for (Iterator j = listeners.iterator(); j.hasNext();)
                        updates.add(new Update(track, (FileListener)j.next()));
                }
            }

            for (Iterator i1 = toRemove.iterator(); i1.hasNext();) {
                File track = (File)i1.next();
                _tracked.remove(track);
                _info.remove(track);
            }
        } finally {
            _lock.unlock();
        }

        // Listeners are called after the lock is released, so they run without holding it.
        for (Iterator i = updates.iterator(); i.hasNext();)
            ((Update)i.next()).update();
    }

    private class Update {
        private File _file;
        private FileListener _listener;

        Update(File file, FileListener listener) {
            _file = file;
            _listener = listener;
        }

        void update() {
            _listener.fileEvent(_file);
            _listener = null;
            _file = null;
        }
    }

    private class FileInfo {
        private long _lastModified;
        private String _path;

        FileInfo(File f) {
            _lastModified = f.lastModified();
            _path = f.getAbsolutePath();
        }

        /**
         * Example: baseline 1000, file now modified at 2000: returns true and moves the baseline
         * to 2000, so the next check returns false. A missing file returns true on every check and
         * keeps the old baseline.
         */
        boolean update(File f) {
            boolean different = false;
            if (!f.exists()) {
                different = true;
            } else if (!_path.equals(f.getAbsolutePath())) {
                different = true;
            } else if (_lastModified != f.lastModified()) {
                different = true;
                _lastModified = f.lastModified();
            }
            return different;
        }
    }

    private static class Worker extends Thread {
        private final FileTracker tracker;
        private final long _interval;
        private volatile boolean _run;

        Worker(FileTracker tracker, long interval) {
            this.tracker = tracker;
            _run = false;
            _interval = interval;

            // A daemon thread does not keep the JVM running, so the tracker never blocks exit.
            setPriority(MIN_PRIORITY);
            setDaemon(true);
        }

        void halt() {
            _run = false;
            interrupt();
        }

        public void run() {
            // Throws if the loop is already flagged as running. An interrupt during sleep calls
            // halt, and the loop still makes one last checkFiles call before it sees the cleared
            // flag; after shutdownStarted, that check finds no files.
            if (_run)
                throw new IllegalStateException();

            _run = true;
            while (_run) {
                try {
                    Thread.sleep(_interval);
                } catch (InterruptedException ie) {
                    halt();
                }
                tracker.checkFiles();
            }
        }
    }
}
