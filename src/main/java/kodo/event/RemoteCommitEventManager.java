package kodo.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kodo.conf.JDOConfiguration;

/**
 * Tells local listeners and, through the configured
 * {@link RemoteCommitProvider}, other virtual machines which instances
 * each commit added, updated and deleted.
 */
public class RemoteCommitEventManager
{
    private final JDOConfiguration _conf;
    private final RemoteCommitProvider _provider;
    private final List _listeners = new ArrayList();

    /**
     * Starts the configured provider, if any.
     */
    public RemoteCommitEventManager(JDOConfiguration conf)
    {
        // Set before the provider starts, because the provider may call receive, which reads
        // _conf, before this constructor returns.
        _conf = conf;
        _provider = conf.newRemoteCommitProviderInstance();
        if (_provider != null)
            _provider.setRemoteCommitEventManager(this);
    }

    /**
     * The configuration of the factory this manager serves.
     */
    public JDOConfiguration getConfiguration()
    {
        return _conf;
    }

    /**
     * Add a listener of local and remote commits.
     */
    public synchronized void addListener(RemoteCommitListener l)
    {
        _listeners.add(l);
    }

    /**
     * Remove a listener.
     */
    public synchronized boolean removeListener(RemoteCommitListener l)
    {
        return _listeners.remove(l);
    }

    /**
     * Tell the local listeners and the provider of a local commit.
     */
    public void fireEvent(RemoteCommitEvent event)
    {
        // Listeners run before the broadcast, on the committing thread. An exception from one ends
        // this call before the event is sent.
        notifyListeners(event);
        if (_provider != null)
            _provider.broadcast(event);
    }

    /**
     * An event of another factory, from the provider: evict its instances
     * from the data caches and tell the local listeners.
     */
    public void receive(RemoteCommitEvent event)
    {
        // Evicted first, so listeners told of the commit find no stale cache entries.
        _conf.getDataCacheManager().evict(event);
        notifyListeners(event);
    }

    private void notifyListeners(RemoteCommitEvent event)
    {
        Object[] ls;
        // A snapshot, so listeners run without the lock and may add or remove listeners during the
        // callback.
        synchronized (this) {
            ls = _listeners.toArray();
        }
        for (int i = 0; i < ls.length; i++)
            ((RemoteCommitListener) ls[i]).afterCommit(event);
    }

    /**
     * Release the provider.
     */
    public void close()
    {
        if (_provider != null)
            _provider.close();
    }
}
