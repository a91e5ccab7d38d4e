package kodo.runtime;

import com.belridex.conf.Configuration;
import com.belridex.conf.ConfigurationImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;
import javax.jdo.listener.InstanceLifecycleListener;

import kodo.conf.JDOConfiguration;
import kodo.ee.ManagedTransactions;
import kodo.util.ImplHelper;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base persistence manager factory. Its configuration is frozen once the
 * factory is made; the JDO option setters therefore fail afterwards.
 * Factories can be pooled by their configuration's properties.
 */
public abstract class PersistenceManagerFactoryImpl
    implements PersistenceManagerFactory {

    private static final Localizer _loc = Localizer.forPackage
        (PersistenceManagerFactoryImpl.class);

    /**
     * Pooled factories, keyed by their configuration's properties.
     */
    private static final Map _pool = new HashMap();

    private final JDOConfiguration _conf;
    private boolean _registered = false;
    private boolean _closed = false;

    /**
     * Constructor; freezes the given configuration.
     */
    public PersistenceManagerFactoryImpl(JDOConfiguration conf) {
        _conf = conf;
        // Only a ConfigurationImpl is frozen. Other configuration types stay mutable, so the
        // option setters below still reach them.
        if (conf instanceof ConfigurationImpl)
            ((ConfigurationImpl) conf).setFrozen(true);
        // starts the configured JMX support; nothing with the default
        // strategy "none"
        conf.getMBeanServer();
    }

    /**
     * Return the pooled factory for the given properties, or null if none.
     * The properties may be a configuration's full properties or just the
     * ones a user gave; the latter are completed with the defaults of each
     * pooled factory's configuration type before comparing.
     */
    public static PersistenceManagerFactoryImpl getPooledFactory
        (Properties props) {
        // The pool map is its own lock, and pool() and close() take the same lock.
        synchronized (_pool) {
            // The fast path is an exact match on the stringified properties.
            PersistenceManagerFactoryImpl pmf = (PersistenceManagerFactoryImpl)
                _pool.get(toKey(props));
            if (pmf != null)
                return pmf;

            // Each configuration class is tried once, however many pooled factories share it.
            Set types = new HashSet();
            for (Iterator itr = _pool.values().iterator(); itr.hasNext();) {
                Class type = ((PersistenceManagerFactoryImpl) itr.next()).
                    _conf.getClass();
                if (!types.add(type))
                    continue;

                Configuration conf;
                try {
                    // This needs an accessible no-arg constructor. A class that can't be built
                    // this way is skipped rather than failing the lookup.
                    conf = (Configuration) type.newInstance();
                } catch (Exception e) {
                    continue;
                }
                // The given properties are laid over the class defaults. For example, props
                // holding only a connection URL match a pooled factory whose other properties are
                // all defaults.
                conf.fromProperties(props);
                pmf = (PersistenceManagerFactoryImpl) _pool.get
                    (toKey(conf.toProperties()));
                // The scratch configuration is closed before the result is checked, so it is freed
                // on a match too.
                conf.close();
                if (pmf != null)
                    return pmf;
            }
            return null;
        }
    }

    /**
     * Add this factory to the pool, under its configuration's properties.
     */
    public void pool() {
        synchronized (_pool) {
            // The key is taken from the configuration's properties now. Pooling a second factory
            // with equal properties replaces the first.
            _pool.put(toKey(_conf.toProperties()), this);
        }
    }

    /**
     * Pool key: the entries of the given map, as strings.
     */
    private static Map toKey(Map props) {
        // String.valueOf makes an Integer 5 and the string "5" give equal keys. A null key or
        // value becomes "null".
        Map key = new HashMap();
        Map.Entry entry;
        for (Iterator itr = props.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            key.put(String.valueOf(entry.getKey()),
                String.valueOf(entry.getValue()));
        }
        return key;
    }

    /**
     * Return the configuration of this factory.
     */
    public JDOConfiguration getConfiguration() {
        return _conf;
    }

    /**
     * Return a new store manager for a new persistence manager.
     */
    protected abstract StoreManager newStoreManager();

    /**
     * Return a new fetch configuration for a new persistence manager.
     */
    protected FetchConfigurationImpl newFetchConfiguration() {
        return new FetchConfigurationImpl();
    }

    public PersistenceManager getPersistenceManager() {
        return getPersistenceManager(_conf.getConnectionUserName(),
            _conf.getConnectionPassword());
    }

    public PersistenceManager getPersistenceManager(String user,
        String pass) {
        return getPersistenceManager(user, pass,
            _conf.isTransactionModeManaged(),
            _conf.getConnectionRetainModeConstant());
    }

    /**
     * Return a persistence manager.
     *
     * @param managed whether the manager takes part in managed (global)
     * transactions
     * @param connRetainMode when connections are held: 0 on demand,
     * 1 per transaction, 2 for the manager's life
     */
    public KodoPersistenceManager getPersistenceManager(boolean managed,
        int connRetainMode) {
        return getPersistenceManager(_conf.getConnectionUserName(),
            _conf.getConnectionPassword(), managed, connRetainMode);
    }

    /**
     * Return a persistence manager for the given user.
     *
     * @see #getPersistenceManager(boolean,int)
     */
    public KodoPersistenceManager getPersistenceManager(String user,
        String pass, boolean managed, int connRetainMode) {
        assertOpen();
        // A manager already joined for this factory is returned as is. The user, password and
        // retain mode of this call are then ignored.
        KodoPersistenceManager joined = (managed)
            ? ManagedTransactions.getJoined(this) : null;
        if (joined != null)
            return joined;
        PersistenceManagerImpl pm = _conf.newPersistenceManagerImplInstance();
        pm.initialize(this, managed, connRetainMode, user, pass);

        // the metadata repository learns of persistent classes as they
        // register with JDO
        synchronized (this) {
            // The listener is registered once per factory, on the first manager. The lock stops
            // two concurrent first calls from both registering.
            if (!_registered) {
                ImplHelper.addRegisterClassListener
                    (_conf.getMetaDataRepository());
                _registered = true;
            }
        }
        // The join comes after initialize, so later managed calls get a fully set-up manager from
        // getJoined.
        if (managed)
            ManagedTransactions.join(pm);
        return pm;
    }

    /**
     * Throw a user exception if this factory is closed.
     */
    private void assertOpen() {
        if (_closed)
            throw new UserException(_loc.get("closed-factory"));
    }

    /**
     * Remove this factory from the pool and free its configuration.
     */
    public void close() {
        synchronized (_pool) {
            // The scan matches by identity, so the entry is removed even if the key computed now
            // would differ from the one pooled under.
            for (Iterator itr = _pool.values().iterator(); itr.hasNext();)
                if (itr.next() == this)
                    itr.remove();
        }
        // Once closed, getPersistenceManager and startPersistenceManagerServer throw.
        _closed = true;
        // The server, which hands out this factory's managers, is stopped before the configuration
        // is closed.
        stopPersistenceManagerServer();
        _conf.close();
    }

    public boolean isClosed() {
        return _closed;
    }

    /**
     * The JDO vendor and version properties.
     */
    public Properties getProperties() {
        // A new Properties object on each call; changing it does not affect the factory.
        Properties props = new Properties();
        props.setProperty("VendorName", "belridex");
        props.setProperty("VersionNumber", "3.0");
        return props;
    }

    public Collection supportedOptions() {
        return _conf.supportedOptions();
    }

    /**
     * The remote persistence manager server, once started.
     */
    private kodo.remote.PersistenceManagerServer _server = null;

    /**
     * Start the remote persistence manager server on the configured
     * transport (<code>kodo.PersistenceManagerServer</code>). Each client
     * gets persistence managers of this factory. Return false if none is
     * configured or one already runs.
     */
    public synchronized boolean startPersistenceManagerServer() {
        assertOpen();
        // A server that has stopped is replaced by a new one.
        if (_server != null && _server.isRunning())
            return false;
        com.belridex.remote.Transport transport =
            _conf.getPersistenceManagerServerInstance();
        if (transport == null)
            return false;
        // _server is set before start, so if start returns false the next call sees a server that
        // is not running and tries again.
        _server = new kodo.remote.PersistenceManagerServer(this, transport);
        return _server.start();
    }

    /**
     * Wait until the remote persistence manager server stops. Return false
     * if none was started.
     */
    public boolean joinPersistenceManagerServer() {
        kodo.remote.PersistenceManagerServer server;
        // The server is read under the lock but joined outside it. Otherwise a waiting join would
        // block the synchronized stop forever.
        synchronized (this) {
            server = _server;
        }
        return server != null && server.join();
    }

    /**
     * Stop the remote persistence manager server: its port and its clients'
     * connections are closed. Return false if none runs.
     */
    public synchronized boolean stopPersistenceManagerServer() {
        return _server != null && _server.stop();
    }

    public synchronized boolean isPersistenceManagerServerRunning() {
        return _server != null && _server.isRunning();
    }

    /**
     * The configured data caches; evictions do nothing without any.
     */
    public DataStoreCache getDataStoreCache() {
        // A new wrapper over the configuration on each call.
        return new kodo.datacache.DataStoreCacheImpl(_conf);
    }

    /**
     * JDO 2 lifecycle listeners are not supported.
     */
    public void addInstanceLifecycleListener(InstanceLifecycleListener l,
        Class[] classes) {
        throw new JDOUnsupportedOptionException
            ("addInstanceLifecycleListener");
    }

    /**
     * JDO 2 lifecycle listeners are not supported.
     */
    public void removeInstanceLifecycleListener(InstanceLifecycleListener l) {
        throw new JDOUnsupportedOptionException
            ("removeInstanceLifecycleListener");
    }

    ////////////////////////////////////////
    // JDO options, kept by the configuration
    ////////////////////////////////////////

    public void setConnectionUserName(String userName) {
        // The setters write through to the configuration and fail once it is frozen.
        _conf.setConnectionUserName(userName);
    }

    public String getConnectionUserName() {
        return _conf.getConnectionUserName();
    }

    public void setConnectionPassword(String password) {
        _conf.setConnectionPassword(password);
    }

    public void setConnectionURL(String url) {
        _conf.setConnectionURL(url);
    }

    public String getConnectionURL() {
        return _conf.getConnectionURL();
    }

    public void setConnectionDriverName(String driverName) {
        _conf.setConnectionDriverName(driverName);
    }

    public String getConnectionDriverName() {
        return _conf.getConnectionDriverName();
    }

    public void setConnectionFactoryName(String name) {
        _conf.setConnectionFactoryName(name);
    }

    public String getConnectionFactoryName() {
        return _conf.getConnectionFactoryName();
    }

    public void setConnectionFactory(Object factory) {
        _conf.setConnectionFactory(factory);
    }

    public Object getConnectionFactory() {
        return _conf.getConnectionFactory();
    }

    public void setConnectionFactory2Name(String name) {
        _conf.setConnectionFactory2Name(name);
    }

    public String getConnectionFactory2Name() {
        return _conf.getConnectionFactory2Name();
    }

    public void setConnectionFactory2(Object factory) {
        _conf.setConnectionFactory2(factory);
    }

    public Object getConnectionFactory2() {
        return _conf.getConnectionFactory2();
    }

    public void setMultithreaded(boolean multithreaded) {
        _conf.setMultithreaded(multithreaded);
    }

    public boolean getMultithreaded() {
        return _conf.getMultithreaded();
    }

    public void setMapping(String mapping) {
        _conf.setMapping(mapping);
    }

    public String getMapping() {
        return _conf.getMapping();
    }

    public void setOptimistic(boolean optimistic) {
        _conf.setOptimistic(optimistic);
    }

    public boolean getOptimistic() {
        return _conf.getOptimistic();
    }

    public void setRetainValues(boolean retainValues) {
        _conf.setRetainValues(retainValues);
    }

    public boolean getRetainValues() {
        return _conf.getRetainValues();
    }

    public void setRestoreValues(boolean restoreValues) {
        _conf.setRestoreValues(restoreValues);
    }

    public boolean getRestoreValues() {
        return _conf.getRestoreValues();
    }

    public void setNontransactionalRead(boolean read) {
        _conf.setNontransactionalRead(read);
    }

    public boolean getNontransactionalRead() {
        return _conf.getNontransactionalRead();
    }

    public void setNontransactionalWrite(boolean write) {
        _conf.setNontransactionalWrite(write);
    }

    public boolean getNontransactionalWrite() {
        return _conf.getNontransactionalWrite();
    }

    public void setIgnoreCache(boolean ignoreCache) {
        _conf.setIgnoreCache(ignoreCache);
    }

    public boolean getIgnoreCache() {
        return _conf.getIgnoreCache();
    }

    public boolean getDetachAllOnCommit() {
        return _conf.getDetachAllOnCommit();
    }

    public void setDetachAllOnCommit(boolean detach) {
        _conf.setDetachAllOnCommit(detach);
    }
}
