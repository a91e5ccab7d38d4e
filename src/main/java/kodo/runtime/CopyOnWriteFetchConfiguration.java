/*
 * Presents a FetchConfiguration that reads through to a shared FetchConfigurationImpl and swaps in
 * a private copy the first time a mutating method runs. Each setter and fetch-group change calls
 * copyDelegate before forwarding, so the write lands on the copy and never on the shared instance.
 * copy() asks for a blank new delegate because its state comes from the given configuration. On
 * serialization the current delegate is written in place of this wrapper.
 */
package kodo.runtime;

import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;

import java.io.ObjectStreamException;
import java.util.Collection;

import kodo.conf.JDOConfiguration;

/**
 * Wraps a delegate {@link FetchConfigurationImpl} in copy-on-write layer.
 * The delegate is only copied once a property is changed, and this class
 * is replaced with the delegate during serialization.
 */
public class CopyOnWriteFetchConfiguration implements FetchConfiguration {

    /**
     * Holds the shared instance until the first write, then the private copy for the rest of this
     * wrapper's life.
     */
    private FetchConfigurationImpl _delegate = null;
    /**
     * Set once the copy exists; after that copyDelegate does nothing, so later writes keep going
     * to the same private copy.
     */
    private boolean _copied = false;

    /**
     * Constructor, initializes fetch configuration with given delegate.
     */
    protected CopyOnWriteFetchConfiguration(FetchConfigurationImpl delegate) {
        _delegate = delegate;
    }

    /**
     * Returns whichever instance is current: the shared one before any write, the private one
     * after.
     */
    public FetchConfigurationImpl getDelegate() {
        return _delegate;
    }

    public KodoPersistenceManager getPersistenceManager() {
        return _delegate.getPersistenceManager();
    }

    public void setPersistenceManager(KodoPersistenceManager pm) {
        // Copying first keeps the new manager off the shared delegate and any other configuration
        // reading it.
        copyDelegate(true);
        _delegate.setPersistenceManager(pm);
    }

    public void fromConfiguration(JDOConfiguration conf) {
        copyDelegate(true);
        _delegate.fromConfiguration(conf);
    }

    public int getEagerFetchMode() {
        return _delegate.getEagerFetchMode();
    }

    public void setEagerFetchMode(int mode) {
        copyDelegate(true);
        _delegate.setEagerFetchMode(mode);
    }

    public int getFetchBatchSize() {
        return _delegate.getFetchBatchSize();
    }

    public void setFetchBatchSize(int fetchBatchSize) {
        copyDelegate(true);
        _delegate.setFetchBatchSize(fetchBatchSize);
    }

    public boolean isQueryCacheEnabled() {
        return _delegate.isQueryCacheEnabled();
    }

    public void setQueryCacheEnabled(boolean cache) {
        copyDelegate(true);
        _delegate.setQueryCacheEnabled(cache);
    }

    public int getFlushBeforeQueries() {
        return _delegate.getFlushBeforeQueries();
    }

    public void setFlushBeforeQueries(int flush) {
        copyDelegate(true);
        _delegate.setFlushBeforeQueries(flush);
    }

    public String[] getFetchGroups() {
        return _delegate.getFetchGroups();
    }

    public boolean hasFetchGroup(String group) {
        return _delegate.hasFetchGroup(group);
    }

    /**
     * Fetch-group changes copy first like the setters; the boolean result comes from the delegate.
     */
    public boolean addFetchGroup(String group) {
        copyDelegate(true);
        return _delegate.addFetchGroup(group);
    }

    public boolean addFetchGroups(String[] groups) {
        copyDelegate(true);
        return _delegate.addFetchGroups(groups);
    }

    public boolean addFetchGroups(Collection groups) {
        copyDelegate(true);
        return _delegate.addFetchGroups(groups);
    }

    public boolean removeFetchGroup(String group) {
        copyDelegate(true);
        return _delegate.removeFetchGroup(group);
    }

    public boolean removeFetchGroups(String[] groups) {
        copyDelegate(true);
        return _delegate.removeFetchGroups(groups);
    }

    public boolean removeFetchGroups(Collection groups) {
        copyDelegate(true);
        return _delegate.removeFetchGroups(groups);
    }

    public void clearFetchGroups() {
        copyDelegate(true);
        _delegate.clearFetchGroups();
    }

    public int getLockTimeout() {
        return _delegate.getLockTimeout();
    }

    public void setLockTimeout(int timeout) {
        copyDelegate(true);
        _delegate.setLockTimeout(timeout);
    }

    public int getReadLockLevel() {
        return _delegate.getReadLockLevel();
    }

    public void setReadLockLevel(int level) {
        copyDelegate(true);
        _delegate.setReadLockLevel(level);
    }

    public int getWriteLockLevel() {
        return _delegate.getWriteLockLevel();
    }

    public void setWriteLockLevel(int level) {
        copyDelegate(true);
        _delegate.setWriteLockLevel(level);
    }

    /**
     * Read-only forwarding, so no copy is made.
     */
    public ResultList newResultList(ResultObjectProvider rop) {
        return _delegate.newResultList(rop);
    }

    public void copy(FetchConfiguration fetch) {
        // The new delegate starts blank apart from the persistence manager, then takes its
        // settings from fetch.
        copyDelegate(false);
        _delegate.copy(fetch);
    }
    
    public Object clone() {
        // a new copy-on-write layer over the current delegate, so the
        // clone's writes never reach this instance
        return _delegate.clone();
    }

    /**
     * Serialization writes the current delegate instead of this object, so deserializing yields a
     * FetchConfigurationImpl rather than a copy-on-write wrapper.
     */
    public Object writeReplace() throws ObjectStreamException {
        return _delegate;
    }

    /**
     * Copy the delegate if it hasn't been copied yet.
     *
     * @param copyState whether to copy the current state to the new delegate,
     * or to leave the new delegate's state blank
     */
    protected synchronized void copyDelegate(boolean copyState) {
        // Example: setFetchBatchSize(50) then setLockTimeout(10) copies only on the first call;
        // the second sees _copied true and writes to the same copy.
        if (!_copied) {
            FetchConfigurationImpl copy = _delegate.newInstance();
            // Carried over even when copyState is false, so a blank copy stays attached to the
            // same persistence manager.
            copy.setPersistenceManager(_delegate.getPersistenceManager());
            if (copyState)
                copy.copy(_delegate);
            // The swap happens only after the copy is filled, and the method is synchronized so
            // two first writes cannot each make their own copy.
            _delegate = copy;
            _copied = true;
        }
    }

    /**
     * Reflects the current delegate, shared or copied.
     */
    public String toString() {
        return _delegate.toString();
    }
}
