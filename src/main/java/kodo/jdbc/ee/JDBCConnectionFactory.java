package kodo.jdbc.ee;

import com.belridex.conf.ConfigurationImpl;

import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.ee.JDOConnectionFactory;
import kodo.ee.JDOConnectionFactoryMetaData;
import kodo.ee.JDOObjectFactory;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.PersistenceManagerFactoryImpl;

/**
 * JDBC JDO connection factory.
 */
public class JDBCConnectionFactory
    extends JDBCConfigurationImpl
    implements JDOConnectionFactory
{
    // vendor-specific stuff
    private ManagedConnectionFactory _mcf;
    private ConnectionManager _cm;
    private Reference _reference;

    // our internal PM factory
    private JDBCPersistenceManagerFactory _eeFactory;

    /**
     * Default constructor to be compatible with a PersistenceManagerFactory.
     * In general, this will happen only if the factory was created as a plain
     * JavaBean, but anyway, we still support this method.<br/>
     *
     * Note that since our implementation of the PMF is CCI resident, the main
     * work will be delegated to the PersistenceManagerFactory, which its
     * implementation is in the runtime module.
     */
    public JDBCConnectionFactory() {
        // A bean created this way defaults to managed transactions until a setter changes it.
        super.setTransactionMode("managed");
    }

    /**
     * Constructor. Supply configuration parameters, {@link ManagedConnectionFactory}
     * and {@link ConnectionManager}.
     */
    public JDBCConnectionFactory(ManagedConnectionFactory mcf,
        ConnectionManager cm) {
        // The cast makes this constructor throw ClassCastException unless mcf is a
        // JDBCManagedConnectionFactory.
        this._mcf = (JDBCManagedConnectionFactory) mcf;
        this._cm = cm;
        // mcf must also be a JDBCConfiguration. Its properties are copied into this configuration.
        // Unlike the other constructors, no "managed" transaction mode is set here, so the mode
        // comes only from those properties.
        super.fromProperties(((JDBCConfiguration)mcf).toProperties());
    }

    /**
     * Constructs a PersistenceManagerFactory based on a Properties instance.
     * @param props Properties to configure the PersistenceManagerFactory.
     */
    public JDBCConnectionFactory(Properties props) {
        // The mode is set before the properties are applied, so a transaction mode given in props
        // overrides "managed".
        super.setTransactionMode("managed");
        super.fromProperties(props);
    }

    /**
     * Since we're a Java Bean, using default constructor and properties for
     * our internal configuration, we make sure that the PM Factory creation
     * is delayed as much as possible.
     */
    private synchronized JDBCPersistenceManagerFactory getPMF() {
        // The internal factory is built on first use and the configuration is then frozen. Every
        // setter call must therefore come before the first call that reaches getPMF(). Creation
        // and the frozen flag stay under this instance's lock, so only one factory is ever built.
        if (_eeFactory == null) {
            _eeFactory =
                JDBCPersistenceManagerFactory.getPersistenceManagerFactory(this);
            // freeze this configuration instance
            setFrozen(true);
        }
        return _eeFactory;
    }

    ////////////////////////////////////////////////////////
    // vendor-specific implementation of connection factory
    ////////////////////////////////////////////////////////
    public RecordFactory getRecordFactory() throws NotSupportedException {
        throw new NotSupportedException("getRecordFactory");
    }

    public ResourceAdapterMetaData getMetaData() {
        return new JDOConnectionFactoryMetaData();
    }

    /**
     * This is where the call delegates.
     */
    public Connection getConnection() throws ResourceException {
        return getConnection(null);
    }

    /**
     * This is where the call delegates.
     */
    public Connection getConnection(ConnectionSpec cs)
        throws ResourceException {
        // The returned persistence manager also serves as the CCI connection. This relies on
        // KodoPersistenceManager being a Connection.
        return (KodoPersistenceManager)
            ((PersistenceManagerFactoryImpl)getPMF()).getPersistenceManager();
    }

    public void setReference(Reference reference) {
        _reference = reference;
    }

    public Reference getReference() {
        // The class name is resolved once and cached in the static field. Later calls reuse it
        // without another Class.forName.
        Reference reference = new Reference(this.getClass().getName(),
            objectFactoryClass == null ?
            (objectFactoryClass = classForName("kodo.ee.JDOObjectFactory")).getName() :
            objectFactoryClass.getName(), null);
        // The key is the identity-style hash from Object, not any override in the configuration
        // superclass. Each instance gets its own key, and the same instance always gets the same
        // key.
        String ref = super.hashCode() + "";
        reference.add(new StringRefAddr("kodo.name", ref));
        // Registers this instance under the key written into the reference. A later lookup through
        // JDOObjectFactory can then resolve "kodo.name" back to this same object.
        JDOObjectFactory.ref(ref, this);
        return reference;
    }

    /**
     * Returns the properties used to configure this factory.
     */
    public Properties getProperties() {
        // Calling this builds the internal factory and freezes the configuration, just like
        // obtaining a persistence manager does.
        return getPMF().getProperties();
    }

    /////////////////////////////////////
    // vendor-specific implementation of
    // PersistenceManagerFactory/Conf.
    /////////////////////////////////////
    public PersistenceManager getPersistenceManager() {
        return ((PersistenceManagerFactoryImpl)getPMF()).getPersistenceManager();
    }

    public PersistenceManager getPersistenceManager(String u, String p) {
        return ((PersistenceManagerFactoryImpl)getPMF())
            .getPersistenceManager(u, p);
    }

    public static PersistenceManagerFactory getPersistenceManagerFactory(
        Properties props) {
        return new JDBCConnectionFactory(props);
    }

    /**
     * The form JDOHelper looks up: the map is copied into properties.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(
        Map props) {
        Properties p = new Properties();
        p.putAll(props);
        return getPersistenceManagerFactory(p);
    }

    /**
     * This is where the call delegates.
     */
    public boolean isClosed() {
        return getPMF().isClosed();
    }

    /**
     * This is where the call delegates; the factory closes this
     * configuration in turn. A configuration that built no factory (e.g. a
     * pool lookup's) just closes.
     */
    public void close() {
        if (_eeFactory == null || _eeFactory.isClosed())
            super.close();
        else
            _eeFactory.close();
    }

    /**
     * This is where the call delegates.
     */
    public DataStoreCache getDataStoreCache() {
        return getPMF().getDataStoreCache();
    }

    /**
     * This is where the call delegates.
     */
    public void addInstanceLifecycleListener(
        InstanceLifecycleListener listener, Class[] classes) {
        getPMF().addInstanceLifecycleListener(listener, classes);
    }

    /**
     * This is where the call delegates.
     */
    public void removeInstanceLifecycleListener(
        InstanceLifecycleListener listener) {
        getPMF().removeInstanceLifecycleListener(listener);
    }

    public JDOConfiguration getConfiguration() {
        // This factory is its own configuration object. Changes made through it are subject to the
        // same freeze.
        return this;
    }

    /**
     * This is where the call delegates.
     */
    public KodoPersistenceManager getPersistenceManager(boolean f, int i) {
        return ((PersistenceManagerFactoryImpl)getPMF())
            .getPersistenceManager(f, i);
    }

    /**
     * This is where the call delegates.
     */
    public KodoPersistenceManager getPersistenceManager(String u, String p,
        boolean f, int i) {
        return ((PersistenceManagerFactoryImpl)getPMF())
            .getPersistenceManager(u, p, f, i);
    }

    /**
     * This is where the call delegates.
     */
    public boolean startPersistenceManagerServer() {
        return ((PersistenceManagerFactoryImpl)getPMF())
            .startPersistenceManagerServer();
    }

    /**
     * This is where the call delegates.
     */
    public boolean joinPersistenceManagerServer() {
        return ((PersistenceManagerFactoryImpl)getPMF())
            .joinPersistenceManagerServer();
    }

    /**
     * This is where the call delegates.
     */
    public boolean stopPersistenceManagerServer() {
        return ((PersistenceManagerFactoryImpl)getPMF())
            .stopPersistenceManagerServer();
    }

    /**
     * This is where the call delegates.
     */
    public boolean isPersistenceManagerServerRunning() {
        return ((PersistenceManagerFactoryImpl)getPMF())
            .isPersistenceManagerServerRunning();
    }

    static Class objectFactoryClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            // The checked exception is rethrown as an unchecked error. getReference() therefore
            // declares no exception when the class is missing.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
