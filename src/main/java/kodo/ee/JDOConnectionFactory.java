package kodo.ee;

import javax.jdo.PersistenceManagerFactory;
import javax.resource.cci.ConnectionFactory;

import kodo.conf.JDOConfiguration;
import kodo.runtime.KodoPersistenceManager;

/**
 * A persistence manager factory that is also a CCI connection factory, for
 * deployment as a J2EE resource adapter.
 */
public interface JDOConnectionFactory
    extends ConnectionFactory, PersistenceManagerFactory {

    /**
     * Return the configuration of this factory.
     */
    public JDOConfiguration getConfiguration();

    /**
     * Return a persistence manager.
     *
     * @param managed whether the manager takes part in managed (global)
     * transactions
     * @param connRetainMode when connections are held: 0 on demand,
     * 1 per transaction, 2 for the manager's life
     */
    public KodoPersistenceManager getPersistenceManager(boolean managed,
        int connRetainMode);

    /**
     * Return a persistence manager for the given user.
     *
     * @see #getPersistenceManager(boolean,int)
     */
    public KodoPersistenceManager getPersistenceManager(String user,
        String pass, boolean managed, int connRetainMode);

    /**
     * Start the remote persistence manager server, if one is configured.
     * Return true if it was started.
     */
    public boolean startPersistenceManagerServer();

    /**
     * Wait until the remote persistence manager server stops.
     * Return false if no server is running.
     */
    public boolean joinPersistenceManagerServer();

    /**
     * Stop the remote persistence manager server. Return true if one was
     * running.
     */
    public boolean stopPersistenceManagerServer();

    /**
     * Return true if the remote persistence manager server runs.
     */
    public boolean isPersistenceManagerServerRunning();
}
