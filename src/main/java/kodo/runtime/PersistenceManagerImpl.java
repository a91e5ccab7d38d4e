/*
 * Manages persistent instances for one session made by a factory, and serves as that session's
 * transaction and as a CCI connection. It tracks each state manager in three places: a cache keyed
 * by object id, an identity map keyed by instance, and an insertion-ordered set of transactional
 * state managers. Calls to stateChanged, changeObjectId and forget keep those three in step.
 * initialize must run before any other call. A transaction runs begin, then any number of flushes,
 * then commit or rollback, and both end in endTransaction, which resets lock levels and notifies
 * the synchronization. The store's own transaction starts at begin for datastore transactions, and
 * at the first flush that has changes for optimistic ones.
 */
package kodo.runtime;

import com.belridex.profile.ProfilingAgent;
import com.belridex.profile.ProfilingAgentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import kodo.conf.JDOConfiguration;
import kodo.datacache.CacheAwareQuery;
import kodo.datacache.QueryCache;
import kodo.ee.ManagedTransactions;
import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;
import kodo.query.KodoQuerySPI;
import kodo.util.Id;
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

    /**
     * Resolves the message keys used below, such as "closed" and "dup-oid", into text for this
     * package.
     */
    private static final Localizer _loc = Localizer.forPackage
        (PersistenceManagerImpl.class);

    /**
     * Set once by initialize and returned by getPersistenceManagerFactory.
     */
    private PersistenceManagerFactoryImpl _factory = null;
    private JDOConfiguration _conf = null;
    private FetchConfigurationImpl _fetch = null;
    private StoreManager _store = null;
    private LockManager _lockManager = null;
    private ClassLoader _loader = null;
    /**
     * When true, assertOpen and isActive try to join an active managed transaction before they
     * check or report state.
     */
    private boolean _managed = false;
    private int _connRetainMode = 0;
    /**
     * Reported as the user name by the CCI connection metadata; null when initialize got no user.
     */
    private String _user = null;
    /**
     * Set only by close; once set, assertOpen throws for every later call that checks it.
     */
    private boolean _closed = false;
    /**
     * True from begin until endTransaction. Locking, flushing and the initial state chosen in find
     * all depend on it.
     */
    private boolean _active = false;
    /**
     * Set by setRollbackOnly and cleared by endTransaction; while it is set, commit rolls back
     * instead of committing.
     */
    private boolean _rollbackOnly = false;
    /**
     * Receives beforeCompletion at the start of commit, and afterCompletion with the JTA status
     * from endTransaction.
     */
    private Synchronization _sync = null;
    private Object _userObject = null;
    /**
     * Every access synchronizes on this map itself, unlike the single user object, which has no
     * guard.
     */
    private final Map _userObjects = new HashMap();

    // managed instances: by object id, by instance, and those in the
    // transaction
    private final Map _cache = new HashMap();
    /**
     * An identity map, so instances that override equals or hashCode are still told apart by
     * reference.
     */
    private final Map _sms = new IdentityHashMap();
    /**
     * Keeps insertion order, so flush and commit visit state managers in the order they became
     * transactional.
     */
    private final Set _transactional = new LinkedHashSet();
    /**
     * Whether the store's transaction has begun. It lets optimistic transactions begin the store
     * lazily in flushInternal, and tells commit and rollbackInternal whether there is a store
     * transaction to end.
     */
    private boolean _storeActive = false;

    // options, taken from the configuration
    private boolean _optimistic = false;
    /**
     * Copied once from the configuration in initialize; the setters below change only this
     * manager's copy.
     */
    private boolean _retainValues = false;
    private boolean _restoreValues = false;
    private boolean _nontransRead = false;
    private boolean _nontransWrite = false;
    private boolean _ignoreCache = false;
    private boolean _multithreaded = false;
    private boolean _detachAllOnCommit = false;

    /**
     * All collaborators stay null until initialize runs, so an instance is unusable before then.
     */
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
        // Captured once, so metadata lookups made later from other threads resolve classes through
        // the same loader.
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

        // The store and lock managers are made last and handed this manager, so any call back into
        // it finds the fetch configuration and options already set.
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
        return (KodoStateManager) _sms.get(pc);
    }

    /**
     * The context class loader of the thread that made this manager.
     */
    public ClassLoader getClassLoader() {
        return _loader;
    }

    public Collection getDirtyClasses() {
        // A set removes duplicates: three dirty instances of one class yield one entry. The result
        // is empty when nothing is dirty.
        Set classes = new HashSet();
        StateManagerImpl sm;
        for (Iterator itr = _transactional.iterator(); itr.hasNext();) {
            sm = (StateManagerImpl) itr.next();
            if (sm.getJDOState().isDirty())
                classes.add(sm.getPersistenceCapable().getClass());
        }
        return classes;
    }

    public Collection getTransactionalObjects() {
        // A new list in the transactional set's order; the caller may change it without touching
        // the set.
        List pcs = new ArrayList(_transactional.size());
        for (Iterator itr = _transactional.iterator(); itr.hasNext();)
            pcs.add(((KodoStateManager) itr.next()).getPersistenceCapable());
        return pcs;
    }

    public boolean cancelAll() {
        return _store.cancelAll();
    }

    public Object getCachedObjectById(Object oid) {
        // Looks only in the object-id cache and never loads; returns null when no state manager is
        // cached under oid.
        KodoStateManager sm = (KodoStateManager) _cache.get(oid);
        return (sm == null) ? null : sm.getPersistenceCapable();
    }

    /**
     * Also joins an active managed transaction, when this manager takes
     * part in them.
     */
    public void assertOpen() {
        // The closed check comes first, so a closed manager never tries to join a managed
        // transaction.
        if (_closed)
            throw new UserException(_loc.get("closed"));
        if (_managed && !_active)
            ManagedTransactions.join(this);
    }

    public void assertActiveTransaction() {
        if (!_active)
            throw new UserException(_loc.get("not-active"));
    }

    public void assertNontransactionalRead() {
        // Reads are allowed inside any active transaction, and outside one only when
        // nontransactional read is on.
        if (!_active && !_nontransRead)
            throw new UserException(_loc.get("nontrans-read"));
    }

    /**
     * The store manager; it connects itself when needed.
     */
    public StoreManager getStoreManager(boolean connect) {
        return _store;
    }

    public LockManager getLockManager() {
        return _lockManager;
    }

    /**
     * A state manager for the value of an embedded field: the given
     * instance, or a new instance of the field's type when pc is null. It
     * is not cached nor flushed by itself; changes dirty the owner's field.
     */
    public KodoStateManager makeEmbedded(Object pc, KodoStateManager owner,
        int field) {
        // The type comes from the owner's field metadata rather than from pc, so a null pc still
        // has a class to instantiate.
        ClassMetaData meta = owner.getMetaData().getField(field).
            getTypeMetaData();
        // A null object id keeps the embedded state manager out of the object-id cache.
        StateManagerImpl sm = new StateManagerImpl(this, null, meta);
        sm.embed(owner, field, (PersistenceCapable) pc);
        return sm;
    }

    public Object find(Object oid, FetchConfiguration fetch, Object context) {
        assertOpen();
        // A cached instance is returned without loading; it is only locked at the manager's
        // current read level.
        KodoStateManager cached = (KodoStateManager) _cache.get(oid);
        if (cached != null) {
            lock(cached, _fetch.getReadLockLevel());
            return cached.getPersistenceCapable();
        }

        StateManagerImpl sm = new StateManagerImpl(this, oid,
            getMetaData(oid));
        JDOState state;
        // The initial state depends on the transaction. A datastore transaction (active, not
        // optimistic) gives PCLEAN. An optimistic transaction, or nontransactional read outside a
        // transaction, gives PNONTRANS. Otherwise the state is HOLLOW.
        if (_active && !_optimistic)
            state = JDOState.PCLEAN;
        else if (_active || _nontransRead)
            state = JDOState.PNONTRANS;
        else
            state = JDOState.HOLLOW;

        // cached first, so that instances the load reaches find this one
        _cache.put(oid, sm);
        // found only once locked, so that a failed lock leaves nothing behind
        boolean found = false;
        try {
            // The data cache manager loads the instance and reports whether it exists; false means
            // no such object.
            if (_conf.getDataCacheManager().initialize(_store, sm, state,
                fetch, context)) {
                lock(sm, _fetch.getReadLockLevel());
                found = true;
            }
        } finally {
            // This also runs when initialize or lock throws, so the new state manager is removed
            // from all three collections before the exception propagates.
            if (!found)
                forget(sm);
        }
        // Null marks a missing object; getObjectById turns it into JDOObjectNotFoundException.
        return (found) ? sm.getPersistenceCapable() : null;
    }

    /**
     * Lock the instance at the given level, in an active transaction.
     */
    void lock(KodoStateManager sm, int level) {
        // A level of 0 or less takes no lock, and nothing is locked outside a transaction.
        // endTransaction zeroes both fetch levels, so stale levels lock nothing.
        if (_active && level > 0)
            _lockManager.lock(sm, level, _fetch.getLockTimeout(), null);
    }

    /**
     * Return the metadata of the class the given object id names.
     */
    private ClassMetaData getMetaData(Object oid) {
        // A datastore Id carries its class, so lookup goes by class; any other id is resolved by
        // the repository. Both lookups require the metadata to exist.
        if (oid instanceof Id)
            return getMetaData(((Id) oid).type, true);
        return _conf.getMetaDataRepository().getMetaData(oid, _loader, true);
    }

    private ClassMetaData getMetaData(Class cls, boolean mustExist) {
        return _conf.getMetaDataRepository().getMetaData(cls, _loader,
            mustExist);
    }

    /**
     * Record the state manager of a newly managed instance.
     */
    void setStateManager(Object pc, StateManagerImpl sm) {
        // Without this entry, getStateManager would treat the instance as transient or as managed
        // elsewhere.
        _sms.put(pc, sm);
    }

    /**
     * Keep the transactional set and the caches in step with a state
     * manager's state.
     */
    void stateChanged(StateManagerImpl sm, JDOState prev, JDOState state) {
        // Transactional states join the set and all others leave it; re-adding a member changes
        // nothing.
        if (state.isTransactional())
            _transactional.add(sm);
        else
            _transactional.remove(sm);
        // A transient instance is no longer managed, so it is dropped from all three collections.
        if (state == JDOState.TRANSIENT)
            forget(sm);
    }

    /**
     * Re-key a state manager whose object id changed.
     */
    void changeObjectId(StateManagerImpl sm, Object prev, Object oid) {
        // The old key is removed only while it still maps to this state manager, so another state
        // manager that has taken that id is not unlinked.
        if (_cache.get(prev) == sm)
            _cache.remove(prev);
        _cache.put(oid, sm);
    }

    /**
     * Drop a state manager from the caches.
     */
    private void forget(StateManagerImpl sm) {
        Object oid = sm.getObjectId(true, false);
        // An id is removed only when it maps to this state manager; a null id, as for embedded
        // values, skips the cache.
        if (oid != null && _cache.get(oid) == sm)
            _cache.remove(oid);
        if (sm.getPersistenceCapable() != null)
            _sms.remove(sm.getPersistenceCapable());
        _transactional.remove(sm);
    }

    /**
     * Return the state manager of the given instance, which must be
     * managed by this manager unless it is transient and
     * <code>transientOK</code>; null for a transient instance then.
     */
    private StateManagerImpl getStateManager(Object pc, boolean transientOK) {
        // Checks run in order. A state manager held here is returned first. Otherwise a
        // non-persistence-capable object (null included) fails with "not-pc", and an instance
        // bound to another manager fails with "other-pm". A transient one fails with "not-managed"
        // unless transientOK, in which case null is returned.
        StateManagerImpl sm = (StateManagerImpl) _sms.get(pc);
        if (sm != null)
            return sm;
        if (!(pc instanceof PersistenceCapable))
            throw new UserException(_loc.get("not-pc", pc), pc);
        if (((PersistenceCapable) pc).jdoGetPersistenceManager() != null)
            throw new UserException(_loc.get("other-pm", pc), pc);
        if (!transientOK)
            throw new UserException(_loc.get("not-managed", pc), pc);
        return null;
    }

    /**
     * Write the changes of the transaction to the store, beginning the
     * store's transaction if it is not yet begun.
     */
    private void flushInternal() {
        // Iterates a copy, because making reachable instances persistent adds them to the
        // transactional set through stateChanged, and the live set's iterator would fail on that
        // change.
        for (Iterator itr = new ArrayList(_transactional).iterator();
            itr.hasNext();)
            ((StateManagerImpl) itr.next()).persistReachable();
        List sms = new ArrayList();
        StateManagerImpl sm;
        // needsFlush is checked only after reachability, so instances persisted by the previous
        // loop are written too.
        for (Iterator itr = _transactional.iterator(); itr.hasNext();) {
            sm = (StateManagerImpl) itr.next();
            if (sm.needsFlush())
                sms.add(sm);
        }
        // With nothing to write, an optimistic transaction never begins the store.
        if (sms.isEmpty())
            return;
        // Optimistic transactions begin the store here, at the first flush that has changes.
        if (!_storeActive) {
            _store.begin();
            _storeActive = true;
        }
        for (Iterator itr = sms.iterator(); itr.hasNext();) {
            sm = (StateManagerImpl) itr.next();
            // Only instances that already exist in the store take the write lock before their
            // changes are sent.
            if (!sm.isNew())
                lock(sm, _fetch.getWriteLockLevel());
            sm.embedValues();
        }
        // If the store throws, no state manager is marked flushed, and the exception reaches the
        // caller; commit then rolls back.
        _store.flush(sms);
        for (Iterator itr = sms.iterator(); itr.hasNext();)
            ((StateManagerImpl) itr.next()).flushed();
    }

    /**
     * Make persistent the given transient instance, or those the given
     * collection or map holds, and the transient instances they reach.
     */
    void persistReachable(Object val) {
        // Maps contribute both keys and values, and collections contribute each element.
        // Non-persistent persistence-capable instances are made persistent; everything else, null
        // included, is ignored.
        if (val instanceof Map) {
            persistReachable(((Map) val).keySet());
            persistReachable(((Map) val).values());
        } else if (val instanceof Collection) {
            for (Iterator itr = ((Collection) val).iterator(); itr.hasNext();)
                persistReachable(itr.next());
        } else if (val instanceof PersistenceCapable
            && !((PersistenceCapable) val).jdoIsPersistent()) {
            // The instance becomes persistent before its own references are followed, so a cycle
            // that leads back to it finds it persistent and stops.
            makePersistent(val);
            getStateManager(val, false).persistReachable();
        }
    }

    /**
     * Roll the store and the transactional instances back.
     */
    private void rollbackInternal() {
        // The finally block makes the state managers roll back and the transaction end even when
        // the store rollback throws; that exception still propagates.
        try {
            if (_storeActive)
                _store.rollback();
        } finally {
            _storeActive = false;
            StateManagerImpl sm;
            // Iterates a copy, because each rollback changes state and so removes state managers
            // from the set through stateChanged.
            for (Iterator itr = new ArrayList(_transactional).iterator();
                itr.hasNext();) {
                sm = (StateManagerImpl) itr.next();
                sm.rollback();
                // a deleted instance may have lost its id to a new one
                if (sm.getJDOState().isPersistent())
                    _cache.put(sm.getObjectId(true, false), sm);
            }
            endTransaction(Status.STATUS_ROLLEDBACK);
        }
    }

    /**
     * Close the transaction.
     */
    private void endTransaction(int status) {
        // lock levels hold only inside a transaction
        _fetch.setReadLockLevel(0);
        _fetch.setWriteLockLevel(0);
        // Cleared before the synchronization is told, so afterCompletion sees a manager with no
        // active transaction.
        _active = false;
        _rollbackOnly = false;
        _lockManager.endTransaction();
        // Runs last, after the lock manager has ended its transaction.
        if (_sync != null)
            _sync.afterCompletion(status);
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
     * an active transaction cannot be closed, unless it is bound to a
     * managed transaction: it closes when that completes.
     */
    public void close() {
        // Closing twice does nothing. While a managed transaction is active, ManagedTransactions
        // decides whether closing waits for completion; when it does, this returns at once.
        if (_closed || (_active && _managed
            && ManagedTransactions.closeOnCompletion(this)))
            return;
        if (_active)
            throw new UserException(_loc.get("close-active"));
        // If the store or lock manager throws here, the caches are kept and the manager stays
        // open.
        _store.close();
        _lockManager.close();
        _cache.clear();
        _sms.clear();
        _transactional.clear();
        _closed = true;
    }

    public Transaction currentTransaction() {
        // The manager is its own transaction, so every call returns the same object.
        return this;
    }

    public void evict(Object pc) {
        assertOpen();
        // Transient instances are ignored; non-persistence-capable objects and instances of
        // another manager raise UserException.
        StateManagerImpl sm = getStateManager(pc, true);
        if (sm != null)
            sm.evict();
    }

    public void evictAll(Object[] pcs) {
        // Each element goes through evict on its own, so an error stops midway and leaves the
        // earlier elements evicted.
        evictAll(Arrays.asList(pcs));
    }

    public void evictAll(Collection pcs) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            evict(itr.next());
    }

    public void evictAll() {
        assertOpen();
        // Iterates a copy of the cached state managers, because eviction may change the maps.
        // State managers with no object id are not in the cache and are not reached.
        for (Iterator itr = new ArrayList(_cache.values()).iterator();
            itr.hasNext();)
            ((StateManagerImpl) itr.next()).evict();
    }

    public void refresh(Object pc) {
        assertOpen();
        StateManagerImpl sm = getStateManager(pc, true);
        if (sm != null)
            sm.refresh();
    }

    public void refreshAll(Object[] pcs) {
        refreshAll(Arrays.asList(pcs));
    }

    public void refreshAll(Collection pcs) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            refresh(itr.next());
    }

    public void refreshAll() {
        assertOpen();
        // Refreshes only transactional instances, using a copy because a refresh may change their
        // state.
        for (Iterator itr = new ArrayList(_transactional).iterator();
            itr.hasNext();)
            ((StateManagerImpl) itr.next()).refresh();
    }

    public void refreshAll(JDOException je) {
        assertOpen();
        Object failed = je.getFailedObject();
        // A failed object not managed here is skipped rather than rejected. Nested JDOExceptions
        // are walked recursively, and other nested throwables are ignored.
        if (failed != null && _sms.containsKey(failed))
            refresh(failed);
        Throwable[] nested = je.getNestedExceptions();
        for (int i = 0; nested != null && i < nested.length; i++)
            if (nested[i] instanceof JDOException)
                refreshAll((JDOException) nested[i]);
    }

    public Query newQuery() {
        // A null template yields an empty JDOQL query from the store.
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

    /**
     * A query of the given language: "kodo.MethodQL", or what the store
     * makes (JDOQL, SQL). A string template is the text of a SQL or
     * MethodQL query; single-string JDOQL is not supported.
     */
    public Query newQuery(String language, Object template) {
        assertOpen();
        String text = null;
        // A string is the query text, not a template; it is later set as the filter.
        if (template instanceof String) {
            text = (String) template;
            template = null;
        }
        // An already wrapped query is unwrapped, so the store sees the real query and the result
        // is not wrapped twice.
        if (template instanceof CacheAwareQuery)
            template = ((CacheAwareQuery) template).getDelegate();
        Query query;
        // MethodQL is built here; every other language goes to the store, and a null result there
        // means the language is unsupported.
        if ("kodo.MethodQL".equals(language))
            query = new kodo.query.MethodQuery(this, template);
        else
            query = _store.newQuery(language, template);
        // Text is refused when the language is null or JDOQL. For example, a SQL language with
        // text "SELECT ..." gets a store query whose filter is that text.
        if (query == null || (text != null && (language == null
            || "javax.jdo.query.JDOQL".equals(language))))
            throw new JDOUnsupportedOptionException(language);
        if (text != null)
            query.setFilter(text);
        // Wrapped only when the data cache has a query cache and the query implements the query
        // SPI.
        QueryCache cache = _conf.getDataCacheManager().getQueryCache();
        if (cache != null && query instanceof KodoQuerySPI)
            query = new CacheAwareQuery((KodoQuery) query, cache);
        return query;
    }

    public Query newQuery(Class cls) {
        // Built on newQuery(), so the result may be a cache-aware wrapper, and the setters below
        // go through it.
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
        // Subclass instances are included by default.
        return getExtent(cls, true);
    }

    public Object getObjectById(Object oid, boolean validate) {
        assertOpen();
        if (oid == null)
            throw new UserException(_loc.get("null-oid"));
        StateManagerImpl sm = (StateManagerImpl) _cache.get(oid);
        // For a cached instance, validate checks existence only when the instance is not
        // transactional; transactional ones are returned without the check.
        if (sm != null) {
            if (validate && !sm.getJDOState().isTransactional()
                && !sm.exists())
                throw new JDOObjectNotFoundException(_loc.get("not-found",
                    oid), sm.getPersistenceCapable());
            lock(sm, _fetch.getReadLockLevel());
            return sm.getPersistenceCapable();
        }

        // When nothing is cached, find uses the manager's own fetch configuration, and validate
        // has no effect on this path.
        Object pc = find(oid, _fetch, null);
        if (pc == null)
            throw new JDOObjectNotFoundException(_loc.get("not-found", oid),
                oid);
        return pc;
    }

    public Object getObjectById(Class cls, Object key) {
        // The key is turned into an object id for the class, and the lookup always validates.
        return getObjectById(newObjectIdInstance(cls, key), true);
    }

    public Object getObjectById(Object oid) {
        return getObjectById(oid, true);
    }

    public Object getObjectId(Object pc) {
        // Returns null for null or non-persistence-capable objects; otherwise the instance reports
        // its own id.
        return (pc instanceof PersistenceCapable)
            ? ((PersistenceCapable) pc).jdoGetObjectId() : null;
    }

    public Object getTransactionalObjectId(Object pc) {
        return (pc instanceof PersistenceCapable)
            ? ((PersistenceCapable) pc).jdoGetTransactionalObjectId() : null;
    }

    public Object newObjectIdInstance(Class cls, Object key) {
        ClassMetaData meta = getMetaData(cls, true);
        // Datastore identity passes an Id through unchanged, and otherwise parses the key's string
        // form for the class.
        if (meta.getIdentityType() == ClassMetaData.ID_DATASTORE)
            return (key instanceof Id) ? key : Id.parse(key.toString(), cls);
        // For application identity, a key already of the id class is used as is; any other key is
        // converted by JDOImplHelper.
        if (meta.getObjectIdClass().isInstance(key))
            return key;
        return JDOImplHelper.getInstance().newObjectIdInstance(cls, key);
    }

    public Collection getObjectsById(Collection oids, boolean validate) {
        // Results keep the input order; the first lookup that fails throws, and the results
        // gathered so far are lost.
        List pcs = new ArrayList(oids.size());
        for (Iterator itr = oids.iterator(); itr.hasNext();)
            pcs.add(getObjectById(itr.next(), validate));
        return pcs;
    }

    public Collection getObjectsById(Collection oids) {
        return getObjectsById(oids, true);
    }

    public Object[] getObjectsById(Object[] oids, boolean validate) {
        Object[] pcs = new Object[oids.length];
        for (int i = 0; i < oids.length; i++)
            pcs[i] = getObjectById(oids[i], validate);
        return pcs;
    }

    public Object[] getObjectsById(Object[] oids) {
        return getObjectsById(oids, true);
    }

    public Object makePersistent(Object pc) {
        assertOpen();
        assertActiveTransaction();
        // A null argument returns null, but only after the open and active checks have passed.
        if (pc == null)
            return null;
        StateManagerImpl sm = getStateManager(pc, true);
        // Persisting an already persistent instance changes nothing and returns it.
        if (sm != null && sm.getJDOState().isPersistent())
            return pc;

        // getStateManager has already rejected non-persistence-capable objects and instances of
        // other managers, so this cast holds.
        PersistenceCapable inst = (PersistenceCapable) pc;
        ClassMetaData meta = (sm == null) ? getMetaData(pc.getClass(), true)
            : sm.getMetaData();
        Object oid;
        // Application identity builds the id from the instance's key fields; datastore identity
        // asks the store for a new id.
        if (meta.getIdentityType() == ClassMetaData.ID_APPLICATION) {
            oid = inst.jdoNewObjectIdInstance();
            inst.jdoCopyKeyFieldsToObjectId(oid);
        } else
            oid = _store.newDataStoreId(meta);

        // a deleted instance may give its id to a new one
        StateManagerImpl cached = (StateManagerImpl) _cache.get(oid);
        // Any live state manager under the same id means a duplicate; a deleted one is replaced in
        // the cache below.
        if (cached != null && !cached.isDeleted())
            throw new UserException(_loc.get("dup-oid", oid), pc);
        // A transient instance gets a new state manager. An instance already managed but not
        // persistent keeps its state manager and gets the new id.
        if (sm == null) {
            sm = new StateManagerImpl(this, oid, meta);
            sm.persist(inst);
        } else
            sm.persist(oid);
        _cache.put(oid, sm);
        return pc;
    }

    public Object[] makePersistentAll(Object[] pcs) {
        // Elements are processed in order and the same array is returned; a failure stops partway.
        for (int i = 0; i < pcs.length; i++)
            makePersistent(pcs[i]);
        return pcs;
    }

    public Collection makePersistentAll(Collection pcs) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makePersistent(itr.next());
        return pcs;
    }

    public void deletePersistent(Object pc) {
        assertOpen();
        assertActiveTransaction();
        // Transient instances raise "not-managed" here, because transientOK is false.
        getStateManager(pc, false).delete();
    }

    public void deletePersistentAll(Object[] pcs) {
        deletePersistentAll(Arrays.asList(pcs));
    }

    public void deletePersistentAll(Collection pcs) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            deletePersistent(itr.next());
    }

    public void makeTransient(Object pc) {
        makeTransient(pc, false);
    }

    public void makeTransientAll(Object[] pcs) {
        makeTransientAll(Arrays.asList(pcs), false);
    }

    public void makeTransientAll(Collection pcs) {
        makeTransientAll(pcs, false);
    }

    public void makeTransient(Object pc, boolean fetch) {
        assertOpen();
        StateManagerImpl sm = getStateManager(pc, true);
        // Transient instances are ignored.
        if (sm == null)
            return;
        // Retrieval happens while the instance is still managed, before makeTransient detaches it.
        if (fetch)
            sm.retrieve(true);
        sm.makeTransient();
    }

    public void makeTransientAll(Object[] pcs, boolean fetch) {
        makeTransientAll(Arrays.asList(pcs), fetch);
    }

    public void makeTransientAll(Collection pcs, boolean fetch) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makeTransient(itr.next(), fetch);
    }

    public void makeTransactional(Object pc) {
        assertOpen();
        StateManagerImpl sm = getStateManager(pc, true);
        // A transient instance gets a state manager with no object id, so it stays out of the
        // object-id cache; this path needs no active transaction.
        if (sm == null) {
            sm = new StateManagerImpl(this, null,
                getMetaData(pc.getClass(), true));
            sm.makeTransactional((PersistenceCapable) pc);
        } else {
            // Only persistent instances require an active transaction to become transactional.
            if (sm.getJDOState().isPersistent())
                assertActiveTransaction();
            sm.makeTransactional();
        }
    }

    public void makeTransactionalAll(Object[] pcs) {
        makeTransactionalAll(Arrays.asList(pcs));
    }

    public void makeTransactionalAll(Collection pcs) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makeTransactional(itr.next());
    }

    public void makeNontransactional(Object pc) {
        assertOpen();
        StateManagerImpl sm = getStateManager(pc, true);
        if (sm != null)
            sm.makeNontransactional();
    }

    public void makeNontransactionalAll(Object[] pcs) {
        makeNontransactionalAll(Arrays.asList(pcs));
    }

    public void makeNontransactionalAll(Collection pcs) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makeNontransactional(itr.next());
    }

    public void retrieve(Object pc) {
        retrieve(pc, false);
    }

    public void retrieve(Object pc, boolean fgOnly) {
        assertOpen();
        StateManagerImpl sm = getStateManager(pc, true);
        // Transient instances are ignored; fgOnly is passed straight to the state manager.
        if (sm != null)
            sm.retrieve(fgOnly);
    }

    public void retrieveAll(Collection pcs) {
        retrieveAll(pcs, false);
    }

    public void retrieveAll(Collection pcs, boolean fgOnly) {
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            retrieve(itr.next(), fgOnly);
    }

    public void retrieveAll(Object[] pcs) {
        retrieveAll(Arrays.asList(pcs), false);
    }

    public void retrieveAll(Object[] pcs, boolean fgOnly) {
        retrieveAll(Arrays.asList(pcs), fgOnly);
    }

    public void setUserObject(Object obj) {
        // A single value separate from the keyed map and not synchronized.
        _userObject = obj;
    }

    public Object getUserObject() {
        return _userObject;
    }

    public Object putUserObject(Object key, Object val) {
        synchronized (_userObjects) {
            // Returns the previous value for the key, or null, as Map.put does.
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
        // A null class, or a lookup that returns no metadata, gives null.
        ClassMetaData meta = (cls == null) ? null : getMetaData(cls, false);
        if (meta == null)
            return null;
        // Datastore identity always uses Id. Application identity uses the class named in
        // metadata, and any other identity type gives null.
        switch (meta.getIdentityType()) {
            case ClassMetaData.ID_DATASTORE:
                return Id.class;
            case ClassMetaData.ID_APPLICATION:
                return meta.getObjectIdClass();
            default:
                return null;
        }
    }

    public void setMultithreaded(boolean multithreaded) {
        // Changes only this manager's flag; the configuration is not touched.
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
        assertOpen();
        // Outside a transaction nothing is flushed and no error is raised.
        if (_active)
            flushInternal();
    }

    /**
     * In a datastore transaction the changes are flushed, which checks
     * them; JDO 2 checks of an optimistic cache are not supported.
     */
    public void checkConsistency() {
        assertActiveTransaction();
        if (_optimistic)
            throw new JDOUnsupportedOptionException("checkConsistency");
        // A datastore transaction began the store in begin, so the flush writes into that open
        // transaction.
        flushInternal();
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
        assertOpen();
        // A second begin while active raises "active".
        if (_active)
            throw new UserException(_loc.get("active"));
        _active = true;
        _rollbackOnly = false;
        // Lock settings are re-read from the configuration on each begin, because endTransaction
        // zeroes the levels.
        _fetch.setLockTimeout(_conf.getLockTimeout());
        _fetch.setReadLockLevel(_conf.getReadLockLevelConstant());
        _fetch.setWriteLockLevel(_conf.getWriteLockLevelConstant());
        _lockManager.beginTransaction();
        // Datastore transactions begin the store now; optimistic ones wait for flushInternal.
        if (!_optimistic) {
            try {
                _store.begin();
            } catch (RuntimeException re) {
                // On a store failure the transaction is ended as rolled back, so the manager is
                // not left active with no store transaction.
                endTransaction(Status.STATUS_ROLLEDBACK);
                throw re;
            }
            _storeActive = true;
        }
    }

    public void commit() {
        assertActiveTransaction();
        // A rollback-only transaction is rolled back before the exception is thrown, and the
        // synchronization never gets beforeCompletion.
        if (_rollbackOnly) {
            rollbackInternal();
            throw new UserException(_loc.get("rollback-only"));
        }
        // Called before the flush, so changes made during beforeCompletion are written in this
        // transaction.
        if (_sync != null)
            _sync.beforeCompletion();
        try {
            flushInternal();
            if (_storeActive)
                _store.commit();
        } catch (RuntimeException re) {
            // Any runtime failure in flush or store commit rolls back the store and instances,
            // then rethrows.
            rollbackInternal();
            throw re;
        }
        _storeActive = false;
        // The data cache is told of the transactional set before each state manager commits and
        // possibly changes its state.
        _conf.getDataCacheManager().commit(_transactional);
        // Iterates a copy, because committing changes states and so removes state managers from
        // the set.
        for (Iterator itr = new ArrayList(_transactional).iterator();
            itr.hasNext();)
            ((StateManagerImpl) itr.next()).commit();
        endTransaction(Status.STATUS_COMMITTED);
    }

    public void rollback() {
        assertActiveTransaction();
        rollbackInternal();
    }

    /**
     * Also joins an active managed transaction, when this manager takes
     * part in them.
     */
    public boolean isActive() {
        // A closed manager never joins; the joining call may change _active before it is returned.
        if (_managed && !_active && !_closed)
            ManagedTransactions.join(this);
        return _active;
    }

    public boolean getRollbackOnly() {
        return _rollbackOnly;
    }

    public void setRollbackOnly() {
        assertActiveTransaction();
        // Only allowed inside an active transaction; the flag is cleared when the transaction
        // ends.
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

    /**
     * The transaction type cannot change while a transaction is active.
     */
    public void setOptimistic(boolean optimistic) {
        // Switching between optimistic and datastore transactions is only allowed between
        // transactions, because begin decides whether the store starts at once.
        if (_active)
            throw new UserException(_loc.get("active"));
        _optimistic = optimistic;
    }

    public boolean getOptimistic() {
        return _optimistic;
    }

    public void setSynchronization(Synchronization sync) {
        // Replaces any earlier synchronization; null turns notifications off.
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
        // Raises the checked resource exception CCI callers expect, not a JDO exception.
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
        // Each call returns a new wrapper, but all of them drive this manager's single
        // transaction, so CCI and JDO calls share one transaction state.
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
        // The product name and version are fixed strings; the user name is read from the field
        // each time it is asked for.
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
