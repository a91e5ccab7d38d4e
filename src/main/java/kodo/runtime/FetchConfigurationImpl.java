/*
 * Holds the fetch settings used by a persistence manager: batch size, eager mode, query cache
 * flag, flush-before-queries mode, fetch groups, lock timeout and lock levels. It also picks the
 * result list type for a result provider. Binding a persistence manager reads two license flags.
 * Those flags decide whether a non-zero eager mode may be set and whether fetch groups may be
 * added or removed, so bind the manager before calling fromConfiguration or copy. Only the fetch
 * group methods are synchronized.
 */
package kodo.runtime;

import com.belridex.rop.EagerResultList;
import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;
import com.belridex.rop.SimpleResultList;
import com.belridex.rop.WindowResultList;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.util.FatalInternalException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Default implementation of the <code>FetchConfiguration</code> interface.
 */
public class FetchConfigurationImpl
    implements FetchConfiguration {

    private static final Localizer _loc = Localizer.forPackage
        (FetchConfigurationImpl.class);

    /**
     * Because these three fields are transient, a deserialized instance has no manager and both
     * license flags false until setPersistenceManager runs again.
     */
    private transient KodoPersistenceManagerSPI _pm = null;
    private transient boolean _customFG = false;
    private transient boolean _eagerFetch = false;

    /**
     * A negative value makes newResultList load every result eagerly.
     */
    private int _fetchBatchSize = 0;
    private int _eagerMode = 0;
    private boolean _queryCache = true;
    private int _flushQuery = 0;

    private Set _fetchGroups = null;
    private int _lockTimeout = -1;
    private int _readLockLevel = 0;
    private int _writeLockLevel = 0;

    /**
     * Return the persistence manager, or null if none is set.
     */
    public KodoPersistenceManager getPersistenceManager() {
        return _pm;
    }

    /**
     * Set the persistence manager and read the licensed capabilities.
     */
    public void setPersistenceManager(KodoPersistenceManager pm) {
        // An instance may be bound to one manager only. Rebinding the same manager or passing null
        // is allowed, but a different manager throws.
        if (pm != null && _pm != null && pm != _pm)
            throw new FatalInternalException();
        _pm = (KodoPersistenceManagerSPI) pm;

        if (pm != null) {
            JDOConfiguration conf = pm.getConfiguration();
            // license capability flags for eager fetching and custom fetch groups
            _eagerFetch = conf.getLicense().hasCapabilities(16777280);
            _customFG = conf.getLicense().hasCapabilities(32832);
        } else
            _eagerFetch = _customFG = false;
    }

    /**
     * Only the batch size, flush mode, eager mode and fetch groups are read here. Without the
     * eager capability the mode is forced to 0. Without the fetch group capability the current
     * groups are left as they are.
     */
    public void fromConfiguration(JDOConfiguration conf) {
        setFetchBatchSize(conf.getFetchBatchSize());
        setFlushBeforeQueries(conf.getFlushBeforeQueriesConstant());
        if (_eagerFetch) {
            setEagerFetchMode(conf.getEagerFetchModeConstant());
        } else
            setEagerFetchMode(0);
        if (_customFG) {
        	clearFetchGroups();
            addFetchGroups(conf.getFetchGroupsList());
        }
    }

    /**
     * Returns a new CopyOnWriteFetchConfiguration built around this instance, not a copy made
     * field by field.
     */
    public Object clone() {
        return new CopyOnWriteFetchConfiguration(this);
    }

    protected FetchConfigurationImpl newInstance() {
        return new FetchConfigurationImpl();
    }

    /**
     * A non-zero source eager mode throws if this instance lacks the eager license. The lock
     * levels are dropped silently when no manager is bound. The groups are replaced: clearing
     * needs no license, and an empty source array skips the license check.
     */
    public void copy(FetchConfiguration fetch) {
        setFetchBatchSize(fetch.getFetchBatchSize());
        setQueryCacheEnabled(fetch.isQueryCacheEnabled());
        setFlushBeforeQueries(fetch.getFlushBeforeQueries());
        setEagerFetchMode(fetch.getEagerFetchMode());
        setLockTimeout(fetch.getLockTimeout());
        setReadLockLevel(fetch.getReadLockLevel());
        setWriteLockLevel(fetch.getWriteLockLevel());
        clearFetchGroups();
        addFetchGroups(fetch.getFetchGroups());
    }

    public int getEagerFetchMode() {
        return _eagerMode;
    }

    public void setEagerFetchMode(int mode) {
        // Mode 0 needs no license, so eager fetching can always be turned off.
        if (mode != 0)
            assertEagerFetchModeLicense();
        _eagerMode = mode;
    }

    public int getFetchBatchSize() {
        return _fetchBatchSize;
    }

    public void setFetchBatchSize(int fetchBatchSize) {
        _fetchBatchSize = fetchBatchSize;
    }

    public boolean isQueryCacheEnabled() {
        return _queryCache;
    }

    public void setQueryCacheEnabled(boolean cache) {
        _queryCache = cache;
    }

    public int getFlushBeforeQueries() {
        return _flushQuery;
    }

    public void setFlushBeforeQueries(int flush) {
        _flushQuery = flush;
    }

    public synchronized String[] getFetchGroups() {
        // A new array is returned each time, and it is empty when no group was ever added.
        if (_fetchGroups == null)
            return new String[0];
        return (String[]) _fetchGroups.toArray(new 
            String[_fetchGroups.size()]);
    }

    public synchronized boolean hasFetchGroup(String group) {
        // A null group always gives false.
        return group != null && _fetchGroups != null
            && _fetchGroups.contains(group);
    }

    public synchronized boolean addFetchGroup(String group) {
        // The license is checked before the set exists. A duplicate group returns false because
        // the set is a HashSet.
        assertCustomFetchGroupsLicense();
        if (_fetchGroups == null)
            _fetchGroups = new HashSet();
        return _fetchGroups.add(group);
    }

    public boolean addFetchGroups(String[] group) {
        // An empty array returns false before the license check, so copying a configuration with
        // no groups works without the license.
        if (group.length == 0)
            return false;
        return addFetchGroups(Arrays.asList(group));
    }

    public synchronized boolean addFetchGroups(Collection group) {
        if (group.isEmpty())
            return false;

        assertCustomFetchGroupsLicense();
        if (_fetchGroups == null)
            _fetchGroups = new HashSet();
        return _fetchGroups.addAll(group);
    }

    public synchronized boolean removeFetchGroup(String group) {
        // The license is checked even when there is nothing to remove.
        assertCustomFetchGroupsLicense();
        return _fetchGroups != null && _fetchGroups.remove(group);
    }

    public boolean removeFetchGroups(String[] group) {
        return removeFetchGroups(Arrays.asList(group));
    }

    public synchronized boolean removeFetchGroups(Collection group) {
        assertCustomFetchGroupsLicense();
        return _fetchGroups != null && _fetchGroups.removeAll(group);
    }

    public synchronized void clearFetchGroups() {
        if (_fetchGroups != null)
            _fetchGroups.clear();
    }

    public int getLockTimeout() {
        return _lockTimeout;
    }

    public void setLockTimeout(int timeout) {
        _lockTimeout = timeout;
    }

    public int getReadLockLevel() {
        return _readLockLevel;
    }

    public void setReadLockLevel(int level) {
        // With no manager bound, the level is ignored and the old value stays. A non-zero level
        // needs an active transaction, while level 0 is always accepted.
        if (_pm == null)
            return;

        if (level != 0)
            _pm.assertActiveTransaction();
        _readLockLevel = level;
    }

    public int getWriteLockLevel() {
        return _writeLockLevel;
    }

    public void setWriteLockLevel(int level) {
        if (_pm == null)
            return;

        if (level != 0)
            _pm.assertActiveTransaction();
        _writeLockLevel = level;
    }

    public ResultList newResultList(ResultObjectProvider rop) {
        // Examples: batch size -1 with a non-list provider gives EagerResultList. Batch size 0
        // with a random-access provider gives SimpleResultList. Batch size 0 without random access
        // gives WindowResultList.
        if (rop instanceof ListResultObjectProvider) {
            // never wrap a list
            return new SimpleResultList(rop);
        } else if (_fetchBatchSize < 0) {
            return new EagerResultList(rop);
        } else {
            if (rop.supportsRandomAccess())
                return new SimpleResultList(rop);
            return new WindowResultList(rop);
        }
    }

    /**
     * Assert that custom fetch group lists are enabled.
     */
    private void assertCustomFetchGroupsLicense() {
        if (!_customFG)
            throw new UserException(_loc.get("custom-fg"));
    }

    /**
     * Assert that eager fetching modes are enabled.
     */
    private void assertEagerFetchModeLicense() {
        if (!_eagerFetch)
            throw new UserException(_loc.get("eager-fetch"));
    }

    public String toString() {
        // The group names are joined with ", " in HashSet order, which is not fixed. "Default" is
        // returned when there are no groups.
        if (_fetchGroups != null && !_fetchGroups.isEmpty()) {
            StringBuffer buf = new StringBuffer();
            for (Iterator itr = _fetchGroups.iterator(); itr.hasNext();) {
                if (buf.length() > 0)
                    buf.append(", ");
                buf.append(itr.next());
            }
            return buf.toString();
        }
        return "Default";
    }
}
