package kodo.runtime;

import java.util.Collection;

import javax.jdo.PersistenceManager;
import javax.resource.cci.Connection;

import kodo.conf.JDOConfiguration;

/**
 * Extension of the JDO persistence manager. It is also a CCI
 * connection, so that a J2EE connection factory can hand it out directly.
 */
public interface KodoPersistenceManager
    extends PersistenceManager, Connection {

    /**
     * Return the configuration of the factory that made this manager.
     */
    public JDOConfiguration getConfiguration();

    /**
     * Return the fetch configuration of this manager. Queries and extents
     * work on a clone of it.
     */
    public FetchConfiguration getFetchConfiguration();

    /**
     * Return the state manager of the given instance, or null if the
     * instance is not managed by this persistence manager.
     */
    public KodoStateManager getStateManager(Object pc);

    /**
     * Return the class loader used to resolve persistent classes.
     */
    public ClassLoader getClassLoader();

    /**
     * Return the classes that have dirty instances in the current
     * transaction.
     */
    public Collection getDirtyClasses();

    /**
     * Return a copy of the set of transactional instances.
     */
    public Collection getTransactionalObjects();

    /**
     * Cancel all running statements. Return true if any was cancelled.
     */
    public boolean cancelAll();

    /**
     * Return the instance with the given oid if it is in the cache of this
     * manager, else null. The datastore is not consulted.
     */
    public Object getCachedObjectById(Object oid);

    /**
     * Close this manager; the same as {@link PersistenceManager#close}.
     */
    public void close();
}
