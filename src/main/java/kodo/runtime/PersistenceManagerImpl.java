package kodo.runtime;

import com.belridex.profile.ProfilingAgent;
import com.belridex.profile.ProfilingAgentProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.transaction.Synchronization;

import kodo.conf.JDOConfiguration;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * The persistence manager. It is its own transaction, and a CCI connection.
 * Instances are made by the configuration's plugin and set up by
 * {@link PersistenceManagerFactoryImpl} through {@link #initialize}.
 */
public class PersistenceManagerImpl
    implements KodoPersistenceManagerSPI, Transaction,
    ProfilingAgentProvider {

    private static final Localizer _loc = Localizer.forPackage
        (PersistenceManagerImpl.class);

    private PersistenceManagerFactoryImpl _factory = null;
    private JDOConfiguration _conf = null;
    private FetchConfigurationImpl _fetch = null;
    private StoreManager _store = null;
    private LockManager _lockManager = null;
    private ClassLoader _loader = null;
    private boolean _managed = false;
    private int _connRetainMode = 0;
    private String _user = null;
    private boolean _closed = false;
    private boolean _active = false;
    private boolean _rollbackOnly = false;
    private Synchronization _sync = null;
    private Object _userObject = null;
    private final Map _userObjects = new HashMap();

    // options, taken from the configuration
    private boolean _optimistic = false;
    private boolean _retainValues = false;
    private boolean _restoreValues = false;
    private boolean _nontransRead = false;
    private boolean _nontransWrite = false;
    private boolean _ignoreCache = false;
    private boolean _multithreaded = false;
    private boolean _detachAllOnCommit = false;

    public PersistenceManagerImpl() {
    }

    /**
     * Set up this manager for the given factory. The fetch configuration
     * is bound first: binding reads the licence, so nothing else is made
     * without a valid one.
     *
     * @param managed whether the manager takes part in managed transactions
     * @param connRetainMode when connections are held: 0 on demand,
     * 1 per transaction, 2 for the manager's life
     * @param user the datastore user, or null
     * @param pass the datastore password, or null
     */
    protected void initialize(PersistenceManagerFactoryImpl factory,
        boolean managed, int connRetainMode, String user, String pass) {
        _factory = factory;
        _conf = factory.getConfiguration();
        _managed = managed;
        _connRetainMode = connRetainMode;
        _user = user;
        _loader = Thread.currentThread().getContextClassLoader();

        // bind before reading the configuration: without a bound manager
        // fromConfiguration skips eager fetching and fetch groups
        _fetch = factory.newFetchConfiguration();
        _fetch.setPersistenceManager(this);
        _fetch.fromConfiguration(_conf);

        _optimistic = _conf.getOptimistic();
        _retainValues = _conf.getRetainValues();
        _restoreValues = _conf.getRestoreValues();
        _nontransRead = _conf.getNontransactionalRead();
        _nontransWrite = _conf.getNontransactionalWrite();
        _ignoreCache = _conf.getIgnoreCache();
        _multithreaded = _conf.getMultithreaded();
        _detachAllOnCommit = _conf.getDetachAllOnCommit();

        _store = factory.newStoreManager();
        _store.setPersistenceManager(this);
        _lockManager = _conf.newLockManagerInstance();
        _lockManager.setPersistenceManager(this);
    }

    ////////////////////////////
    // KodoPersistenceManager(SPI)
    ////////////////////////////

    public JDOConfiguration getConfiguration() {
        return _conf;
    }

    public FetchConfiguration getFetchConfiguration() {
        return _fetch;
    }

    public KodoStateManager getStateManager(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The context class loader of the thread that made this manager.
     */
    public ClassLoader getClassLoader() {
        return _loader;
    }

    public Collection getDirtyClasses() {
        throw new UnsupportedOperationException("#4");
    }

    public Collection getTransactionalObjects() {
        throw new UnsupportedOperationException("#4");
    }

    public boolean cancelAll() {
        return _store.cancelAll();
    }

    public Object getCachedObjectById(Object oid) {
        throw new UnsupportedOperationException("#4");
    }

    public void assertOpen() {
        if (_closed)
            throw new UserException(_loc.get("closed"));
    }

    public void assertActiveTransaction() {
        if (!_active)
            throw new UserException(_loc.get("not-active"));
    }

    public void assertNontransactionalRead() {
        if (!_active && !_nontransRead)
            throw new UserException(_loc.get("nontrans-read"));
    }

    /**
     * The store manager; it connects itself when needed.
     */
    public StoreManager getStoreManager(boolean connect) {
        return _store;
    }

    public KodoStateManager makeEmbedded(Object pc, KodoStateManager owner,
        int field) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The configuration's profiling agent; null when profiling is off.
     */
    public ProfilingAgent getProfilingAgent() {
        return _conf.getProfilingAgentInstance();
    }

    ///////////////////////
    // PersistenceManager
    ///////////////////////

    public boolean isClosed() {
        return _closed;
    }

    /**
     * Close this manager and its store and lock managers. A manager with
     * an active transaction cannot be closed.
     */
    public void close() {
        if (_closed)
            return;
        if (_active)
            throw new UserException(_loc.get("close-active"));
        _store.close();
        _lockManager.close();
        _closed = true;
    }

    public Transaction currentTransaction() {
        return this;
    }

    public void evict(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public void evictAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void evictAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void evictAll() {
        throw new UnsupportedOperationException("#4");
    }

    public void refresh(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public void refreshAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void refreshAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void refreshAll() {
        throw new UnsupportedOperationException("#4");
    }

    public void refreshAll(JDOException je) {
        throw new UnsupportedOperationException("#4");
    }

    public Query newQuery() {
        return newQuery((Object) null);
    }

    public Query newQuery(Object template) {
        return newQuery("javax.jdo.query.JDOQL", template);
    }

    /**
     * A JDO 2 single-string JDOQL query.
     */
    public Query newQuery(String query) {
        return newQuery("javax.jdo.query.JDOQL", query);
    }

    public Query newQuery(String language, Object template) {
        throw new UnsupportedOperationException("#6");
    }

    public Query newQuery(Class cls) {
        Query query = newQuery();
        query.setClass(cls);
        return query;
    }

    public Query newQuery(Extent extent) {
        Query query = newQuery();
        query.setCandidates(extent);
        return query;
    }

    public Query newQuery(Class cls, Collection candidates) {
        Query query = newQuery(cls);
        query.setCandidates(candidates);
        return query;
    }

    public Query newQuery(Class cls, String filter) {
        Query query = newQuery(cls);
        query.setFilter(filter);
        return query;
    }

    public Query newQuery(Class cls, Collection candidates, String filter) {
        Query query = newQuery(cls, candidates);
        query.setFilter(filter);
        return query;
    }

    public Query newQuery(Extent extent, String filter) {
        Query query = newQuery(extent);
        query.setFilter(filter);
        return query;
    }

    /**
     * JDO 2 named queries are not supported.
     */
    public Query newNamedQuery(Class cls, String name) {
        throw new JDOUnsupportedOptionException("newNamedQuery");
    }

    public Extent getExtent(Class cls, boolean subs) {
        assertOpen();
        return _store.newExtent(cls, subs);
    }

    public Extent getExtent(Class cls) {
        return getExtent(cls, true);
    }

    public Object getObjectById(Object oid, boolean validate) {
        throw new UnsupportedOperationException("#4");
    }

    public Object getObjectById(Class cls, Object key) {
        throw new UnsupportedOperationException("#4");
    }

    public Object getObjectById(Object oid) {
        throw new UnsupportedOperationException("#4");
    }

    public Object getObjectId(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public Object getTransactionalObjectId(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public Object newObjectIdInstance(Class cls, Object key) {
        throw new UnsupportedOperationException("#4");
    }

    public Collection getObjectsById(Collection oids, boolean validate) {
        throw new UnsupportedOperationException("#4");
    }

    public Collection getObjectsById(Collection oids) {
        throw new UnsupportedOperationException("#4");
    }

    public Object[] getObjectsById(Object[] oids, boolean validate) {
        throw new UnsupportedOperationException("#4");
    }

    public Object[] getObjectsById(Object[] oids) {
        throw new UnsupportedOperationException("#4");
    }

    public Object makePersistent(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public Object[] makePersistentAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public Collection makePersistentAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void deletePersistent(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public void deletePersistentAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void deletePersistentAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransient(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransientAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransientAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransient(Object pc, boolean fetch) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransientAll(Object[] pcs, boolean fetch) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransientAll(Collection pcs, boolean fetch) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransactional(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransactionalAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeTransactionalAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeNontransactional(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeNontransactionalAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void makeNontransactionalAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void retrieve(Object pc) {
        throw new UnsupportedOperationException("#4");
    }

    public void retrieve(Object pc, boolean fgOnly) {
        throw new UnsupportedOperationException("#4");
    }

    public void retrieveAll(Collection pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void retrieveAll(Collection pcs, boolean fgOnly) {
        throw new UnsupportedOperationException("#4");
    }

    public void retrieveAll(Object[] pcs) {
        throw new UnsupportedOperationException("#4");
    }

    public void retrieveAll(Object[] pcs, boolean fgOnly) {
        throw new UnsupportedOperationException("#4");
    }

    public void setUserObject(Object obj) {
        _userObject = obj;
    }

    public Object getUserObject() {
        return _userObject;
    }

    public Object putUserObject(Object key, Object val) {
        synchronized (_userObjects) {
            return _userObjects.put(key, val);
        }
    }

    public Object getUserObject(Object key) {
        synchronized (_userObjects) {
            return _userObjects.get(key);
        }
    }

    public Object removeUserObject(Object key) {
        synchronized (_userObjects) {
            return _userObjects.remove(key);
        }
    }

    public PersistenceManagerFactory getPersistenceManagerFactory() {
        return _factory;
    }

    public Class getObjectIdClass(Class cls) {
        throw new UnsupportedOperationException("#4");
    }

    public void setMultithreaded(boolean multithreaded) {
        _multithreaded = multithreaded;
    }

    public boolean getMultithreaded() {
        return _multithreaded;
    }

    public void setIgnoreCache(boolean ignoreCache) {
        _ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache() {
        return _ignoreCache;
    }

    public boolean getDetachAllOnCommit() {
        return _detachAllOnCommit;
    }

    public void setDetachAllOnCommit(boolean detach) {
        _detachAllOnCommit = detach;
    }

    /**
     * JDO 2 detachment is not supported.
     */
    public Object detachCopy(Object pc) {
        throw new JDOUnsupportedOptionException("detachCopy");
    }

    /**
     * JDO 2 detachment is not supported.
     */
    public Collection detachCopyAll(Collection pcs) {
        throw new JDOUnsupportedOptionException("detachCopyAll");
    }

    /**
     * JDO 2 detachment is not supported.
     */
    public Object[] detachCopyAll(Object[] pcs) {
        throw new JDOUnsupportedOptionException("detachCopyAll");
    }

    public void flush() {
        throw new UnsupportedOperationException("#4");
    }

    public void checkConsistency() {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * JDO 2 fetch plans are not supported; see
     * {@link #getFetchConfiguration}.
     */
    public FetchPlan getFetchPlan() {
        throw new JDOUnsupportedOptionException("getFetchPlan");
    }

    /**
     * JDO 2 persistent interfaces are not supported.
     */
    public Object newInstance(Class cls) {
        throw new JDOUnsupportedOptionException("newInstance");
    }

    /**
     * JDO 2 named sequences are not supported.
     */
    public Sequence getSequence(String name) {
        throw new JDOUnsupportedOptionException("getSequence");
    }

    /**
     * JDO 2 datastore connections are not supported.
     */
    public JDOConnection getDataStoreConnection() {
        throw new JDOUnsupportedOptionException("getDataStoreConnection");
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

    ///////////////
    // Transaction
    ///////////////

    public void begin() {
        throw new UnsupportedOperationException("#4");
    }

    public void commit() {
        throw new UnsupportedOperationException("#4");
    }

    public void rollback() {
        throw new UnsupportedOperationException("#4");
    }

    public boolean isActive() {
        return _active;
    }

    public boolean getRollbackOnly() {
        return _rollbackOnly;
    }

    public void setRollbackOnly() {
        assertActiveTransaction();
        _rollbackOnly = true;
    }

    public void setNontransactionalRead(boolean read) {
        _nontransRead = read;
    }

    public boolean getNontransactionalRead() {
        return _nontransRead;
    }

    public void setNontransactionalWrite(boolean write) {
        _nontransWrite = write;
    }

    public boolean getNontransactionalWrite() {
        return _nontransWrite;
    }

    public void setRetainValues(boolean retainValues) {
        _retainValues = retainValues;
    }

    public boolean getRetainValues() {
        return _retainValues;
    }

    public void setRestoreValues(boolean restoreValues) {
        _restoreValues = restoreValues;
    }

    public boolean getRestoreValues() {
        return _restoreValues;
    }

    public void setOptimistic(boolean optimistic) {
        _optimistic = optimistic;
    }

    public boolean getOptimistic() {
        return _optimistic;
    }

    public void setSynchronization(Synchronization sync) {
        _sync = sync;
    }

    public Synchronization getSynchronization() {
        return _sync;
    }

    public javax.jdo.PersistenceManager getPersistenceManager() {
        return this;
    }

    ////////////////////
    // CCI Connection
    ////////////////////

    public Interaction createInteraction()
        throws ResourceException {
        throw new NotSupportedException("createInteraction");
    }

    public ResultSetInfo getResultSetInfo()
        throws ResourceException {
        throw new NotSupportedException("getResultSetInfo");
    }

    /**
     * Local transactions run on this manager's transaction.
     */
    public LocalTransaction getLocalTransaction() {
        return new LocalTransaction() {
            public void begin() {
                PersistenceManagerImpl.this.begin();
            }

            public void commit() {
                PersistenceManagerImpl.this.commit();
            }

            public void rollback() {
                PersistenceManagerImpl.this.rollback();
            }
        };
    }

    public ConnectionMetaData getMetaData() {
        return new ConnectionMetaData() {
            public String getEISProductName() {
                return "JDO";
            }

            public String getEISProductVersion() {
                return "2.0";
            }

            public String getUserName() {
                return _user;
            }
        };
    }
}
