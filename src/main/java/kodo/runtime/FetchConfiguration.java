package kodo.runtime;

import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;

import java.io.Serializable;
import java.util.Collection;

import kodo.conf.JDOConfiguration;

/**
 * Settings that control how objects are loaded: fetch groups, eager
 * fetching, batch size, flushing before queries and locking.
 * Eager modes are 0 none, 1 single, 2 multiple; flush modes 0 always,
 * 1 never, 2 with-connection; lock levels 0 none, 10 read, 20 write.
 */
public interface FetchConfiguration
    extends Serializable, Cloneable {

    /**
     * Return the persistence manager, or null if none is set.
     */
    public KodoPersistenceManager getPersistenceManager();

    /**
     * Set the persistence manager; this reads the licensed capabilities.
     */
    public void setPersistenceManager(KodoPersistenceManager pm);

    /**
     * Take the default settings from the given configuration.
     */
    public void fromConfiguration(JDOConfiguration conf);

    /**
     * Return a copy of this configuration.
     */
    public Object clone();

    /**
     * Copy the settings of the given configuration.
     */
    public void copy(FetchConfiguration fetch);

    /**
     * One of the eager modes in the type comment: 0 none, 1 single, 2 multiple.
     */
    public int getEagerFetchMode();

    public void setEagerFetchMode(int mode);

    /**
     * newResultList picks the kind of list it returns by this value.
     */
    public int getFetchBatchSize();

    public void setFetchBatchSize(int fetchBatchSize);

    public boolean isQueryCacheEnabled();

    public void setQueryCacheEnabled(boolean cache);

    /**
     * One of the flush modes in the type comment: 0 always, 1 never, 2 with-connection.
     */
    public int getFlushBeforeQueries();

    public void setFlushBeforeQueries(int flush);

    public String[] getFetchGroups();

    public boolean hasFetchGroup(String group);

    /**
     * The group add and remove methods report a result as a boolean; clearFetchGroups drops every
     * group.
     */
    public boolean addFetchGroup(String group);

    public boolean addFetchGroups(String[] groups);

    public boolean addFetchGroups(Collection groups);

    public boolean removeFetchGroup(String group);

    public boolean removeFetchGroups(String[] groups);

    public boolean removeFetchGroups(Collection groups);

    public void clearFetchGroups();

    public int getLockTimeout();

    public void setLockTimeout(int timeout);

    /**
     * Lock levels are those in the type comment and of LockManager: 0 none, 10 read, 20 write.
     */
    public int getReadLockLevel();

    public void setReadLockLevel(int level);

    public int getWriteLockLevel();

    public void setWriteLockLevel(int level);

    /**
     * Return a result list over the given provider, chosen by the fetch
     * batch size.
     */
    public ResultList newResultList(ResultObjectProvider rop);
}
