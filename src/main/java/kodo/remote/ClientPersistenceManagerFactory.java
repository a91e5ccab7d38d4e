/*
 * Factory that builds persistence managers backed by a client store manager. Its static lookup
 * methods reuse a pooled factory whose properties match, and otherwise create, pool and return a
 * new one. The Map and no-argument lookups funnel into the Properties and configuration forms.
 */
package kodo.remote;

import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.StoreManager;

/**
 * Implementation of JDO PersistenceManagerFactory for remote clients.
 *
 */
public class ClientPersistenceManagerFactory
    extends PersistenceManagerFactoryImpl
{
    public static PersistenceManagerFactory getPersistenceManagerFactory(
        Properties props)
    {
        ClientPersistenceManagerFactory clientPMF = null;

        // Returns the already pooled factory for these properties, if there is one, so repeated
        // lookups share one instance.
        clientPMF = (ClientPersistenceManagerFactory)
          PersistenceManagerFactoryImpl.getPooledFactory(props);
        if (clientPMF != null)
            return clientPMF;

        ClientConfiguration conf = new ClientConfigurationImpl();
        conf.fromProperties(props);
        // The license check happens only when a new factory is built from properties; a pooled hit
        // skips it, as does the configuration-based lookup.
        conf.getLicense().assertCapabilities(2);

        clientPMF = new ClientPersistenceManagerFactory(conf);
        clientPMF.pool();
        return clientPMF;
    }

    /**
     * The form JDOHelper looks up: copies the map and delegates.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(
        Map props)
    {
        Properties copy = new Properties();
        copy.putAll(props);
        return getPersistenceManagerFactory(copy);
    }

    public static ClientPersistenceManagerFactory getPersistenceManagerFactory()
    {
       return getPersistenceManagerFactory(new ClientConfigurationImpl());
    }

    /**
     * Synchronized so two concurrent callers with the same configuration cannot both miss the pool
     * and each create a separate factory.
     */
    public static synchronized ClientPersistenceManagerFactory
        getPersistenceManagerFactory(ClientConfiguration conf)
    {
        ClientPersistenceManagerFactory clientPMF = (ClientPersistenceManagerFactory)
            PersistenceManagerFactoryImpl.getPooledFactory(conf.toProperties());
        if (clientPMF != null)
            return clientPMF;

        clientPMF = new ClientPersistenceManagerFactory(conf);
        clientPMF.pool();
        return clientPMF;
    }

    public ClientPersistenceManagerFactory()
    {
        this(new ClientConfigurationImpl());
    }

    public ClientPersistenceManagerFactory(ClientConfiguration conf)
    {
        super(conf);
    }

    @Override public Properties getProperties()
    {
        Properties props = super.getProperties();
        // Overrides the platform name reported to callers.
        props.setProperty("Platform", "Kodo JDO Remote Client");
        return props;
    }

    /**
     * Return a new StoreManager instance to use with this PMF.
     */
    protected StoreManager newStoreManager()
    {
        // Each call yields a fresh ClientStoreManager.
        return new ClientStoreManager();
    }
}
