package kodo.jdbc.runtime;

import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.runtime.FetchConfigurationImpl;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.StoreManager;

/**
 * Persistence manager factory over JDBC. Name this class in the
 * <code>javax.jdo.PersistenceManagerFactoryClass</code> property for
 * <code>JDOHelper</code>. Factories are pooled by configuration.
 */
public class JDBCPersistenceManagerFactory
    extends PersistenceManagerFactoryImpl
{
    /**
     * Return the factory for the given properties; the form
     * <code>JDOHelper</code> calls.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory
        (Map props)
    {
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        // The map goes into a fresh configuration so the pool lookup below keys on the
        // configuration's own property form.
        conf.fromProperties(props);
        return getPersistenceManagerFactory(conf);
    }

    /**
     * Return the pooled factory for the given configuration's properties,
     * making and pooling one with that configuration if there is none.
     */
    public static synchronized JDBCPersistenceManagerFactory
        getPersistenceManagerFactory(JDBCConfiguration conf)
    {
        // Factories are pooled by the configuration's properties. The method is synchronized so
        // two callers with equal properties cannot both make and pool a factory.
        PersistenceManagerFactoryImpl pmf =
            PersistenceManagerFactoryImpl.getPooledFactory
            (conf.toProperties());
        // A pooled factory of another kind with the same properties is not reused; a new JDBC
        // factory is made and pooled instead.
        if (pmf instanceof JDBCPersistenceManagerFactory)
            return (JDBCPersistenceManagerFactory) pmf;

        JDBCPersistenceManagerFactory jdbcPMF =
            new JDBCPersistenceManagerFactory(conf);
        jdbcPMF.pool();
        return jdbcPMF;
    }

    public JDBCPersistenceManagerFactory(JDBCConfiguration conf)
    {
        super(conf);
    }

    public Properties getProperties()
    {
        Properties props = super.getProperties();
        // Added on top of what the superclass reports, so the properties name the JDBC platform.
        props.setProperty("Platform", "JDBC");
        return props;
    }

    /**
     * Return a new {@link JDBCStoreManager}.
     */
    protected StoreManager newStoreManager()
    {
        return new JDBCStoreManager();
    }

    /**
     * Return a new {@link JDBCFetchConfigurationImpl}.
     */
    protected FetchConfigurationImpl newFetchConfiguration()
    {
        return new JDBCFetchConfigurationImpl();
    }
}
