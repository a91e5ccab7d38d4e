/*
 * Wraps another query object and caches its results. Configuration and metadata calls are passed
 * straight to the wrapped query. Each execute variant builds a QueryKey from the query and its
 * arguments and asks checkCache for stored object ids. A hit returns a CachedResultList that loads
 * objects lazily through the persistence manager. A miss runs the wrapped query and, when the key
 * is cacheable, wraps the result in a CachingRandomAccessList that is registered in _lists so that
 * abortCaching, close and closeAll can reach it later. When the persistence manager supplies a
 * profiling agent, each execution is bracketed by enter and exit events.
 */
package kodo.datacache;

import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodExitEvent;
import com.belridex.profile.MethodInfoImpl;
import com.belridex.profile.ProfilingAgent;
import com.belridex.profile.ProfilingAgentProvider;
import com.belridex.profile.ProfilingCapable;
import com.belridex.rop.ResultList;
import com.belridex.rop.ResultListIterator;

import java.io.ObjectStreamException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import kodo.meta.ClassMetaData;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.query.KodoQuery;
import kodo.query.KodoQuerySPI;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;

import serp.util.Localizer;

/**
 * An implementation of the {@link Query} interface that
 * automatically caches the result of query execution.
 *
 * @nojavadoc
 */
public class CacheAwareQuery implements ProfilingCapable, KodoQuerySPI {

    /**
     * Shared by the nested CachedResultList to build its closed-list error message.
     */
    private static final Localizer _loc = Localizer.forPackage (CacheAwareQuery.class);
    /**
     * The wrapped query. Most methods cast it to Query or KodoQuery before delegating, so the
     * object must implement those interfaces as well as KodoQuerySPI.
     */
    private KodoQuerySPI _query;
    /**
     * Read by checkCache and handed to every CachingRandomAccessList, which use the same cache
     * instance.
     */
    private QueryCache _cache;
    /**
     * Captured once at construction. Only the profiling code in the execute methods uses it;
     * checkCache looks the persistence manager up again on each call.
     */
    private KodoPersistenceManager _pm;
    /**
     * Holds the caching lists that are still open. It also serves as the lock that guards
     * _maintainCache, so adding a list and aborting never interleave.
     */
    private List _lists = new ArrayList ();
    // Set to false once caching has been aborted.
    private boolean _maintainCache = true;

    /**
     * The cast throws ClassCastException if the query is not a KodoQuerySPI.
     */
    public CacheAwareQuery (final KodoQuery query, final QueryCache cache) {
        _query = (KodoQuerySPI) query;
        _cache = cache;
        // This must come after _query is assigned, because getPersistenceManager reads it from the
        // wrapped query.
        _pm = (KodoPersistenceManager) getPersistenceManager ();
    }

    /**
     * Queries the cache for existing results.
     */
    protected ResultList checkCache (QueryKey qk) {
        // The checks run in order and any of them returns null, which callers treat as a cache
        // miss and answer by running the real query.
        final FetchConfiguration fetch = getFetchConfiguration ();
        if (!fetch.isQueryCacheEnabled ()) {
            return null;
        }
        // Any positive read lock level bypasses the cache, so the query always goes to the wrapped
        // query.
        if (fetch.getReadLockLevel () > 0) {
            return null;
        }
        // The persistence manager object is itself cast to Transaction, so it must implement both
        // interfaces.
        final KodoPersistenceManager pm = (KodoPersistenceManager) getPersistenceManager ();
        if (((Transaction) pm).isActive ()) {
            // pessimistic transactions bypass the cache; optimistic ones
            // bypass it only if classes dirtied in the current tx could
            // affect the query result
            if (!((Transaction) pm).getOptimistic ()) {
                return null;
            }
            // With ignoreCache set, dirty classes are not consulted, so an optimistic transaction
            // may read cached results even after local changes.
            if (!getIgnoreCache () && qk.changeInvalidatesQuery (pm.getDirtyClasses ())) {
                return null;
            }
        }
        // A null from the cache means no entry for this key.
        final List l = _cache.get (qk);
        if (l == null) {
            return null;
        }
        // The cached entry holds object ids, not objects. The wrapper resolves each id when it is
        // first read.
        return new CachedResultList (l, pm);
    }

    /**
     * Wraps query results in a caching list.
     */
    protected Object wrapResult (final Object o, final QueryKey qk) {
        // If the key is not cacheable, the wrapped query's result is returned unchanged and not
        // tracked.
        if (qk.isCacheable ()) {
            // A cacheable result must be a ResultList or this cast fails.
            final CachingList l = new CachingRandomAccessList ((ResultList) o, qk, _cache);
            synchronized (_lists) {
                // Once abortCaching has run, new lists are aborted at birth instead of registered,
                // so they never feed the cache.
                if (_maintainCache) {
                    _lists.add (l);
                } else {
                    l.abortCaching ();
                }
            }
            return l;
        }
        return o;
    }

    /**
     * Return the cache this query is using.
     */
    public QueryCache getCache () {
        return _cache;
    }

    /**
     * Abort caching of all open lists.
     */
    public void abortCaching () {
        // The flag is cleared under the same lock that wrapResult adds under. A list created
        // during the abort is therefore either aborted here or aborted on creation.
        synchronized (_lists) {
            _maintainCache = false;
            for (final Iterator iter = _lists.iterator (); iter.hasNext ();) {
                ((CachingList) iter.next ()).abortCaching ();
            }
            _lists.clear ();
        }
    }

    /**
     * Returns the wrapped query, which is also what serialization substitutes for this object.
     */
    public KodoQuery getDelegate () {
        return _query;
    }

    /**
     * Used for serialization.
     */
    public Object writeReplace () throws ObjectStreamException {
        // A deserialized copy is therefore the plain wrapped query, without the caching wrapper or
        // its open lists.
        return getDelegate ();
    }

    public void setClass (final Class arg) {
        ((Query) _query).setClass (arg);
    }

    public void setCandidates (final Extent arg) {
        ((Query) _query).setCandidates (arg);
    }

    public void setCandidates (final Collection arg) {
        ((Query) _query).setCandidates (arg);
    }

    public void setFilter (final String arg) {
        ((Query) _query).setFilter (arg);
    }

    public void declareImports (final String arg) {
        ((Query) _query).declareImports (arg);
    }

    public void declareParameters (final String arg) {
        ((Query) _query).declareParameters (arg);
    }

    public void declareVariables (final String arg) {
        ((Query) _query).declareVariables (arg);
    }

    public void setOrdering (final String arg) {
        ((Query) _query).setOrdering (arg);
    }

    public void setIgnoreCache (final boolean arg) {
        ((Query) _query).setIgnoreCache (arg);
    }

    public boolean getIgnoreCache () {
        return ((Query) _query).getIgnoreCache ();
    }

    public void compile () {
        ((Query) _query).compile ();
    }

    /**
     * All six execute variants follow this shape and differ only in the arguments passed to
     * QueryKey and to the wrapped query's execute method.
     */
    public Object execute () {
        List l;
        final MethodInfoImpl impl;
        final ProfilingAgent agent;
        // With no persistence manager or no agent, both impl and agent stay null and no profiling
        // events are sent.
        if (_pm == null) {
            agent = null;
            impl = null;
        } else {
            agent = ((ProfilingAgentProvider) _pm).getProfilingAgent ();
            if (agent == null) {
                impl = null;
            } else {
                // The filter is formatted only when an agent exists, so queries that are not
                // profiled pay no formatting cost.
                final QueryFormatter qf = new QueryFormatter ();
                final StringBuffer filter = new StringBuffer ().append (qf.printFilter ((KodoQuerySPI) _query));
                impl = new MethodInfoImpl ("CacheQuery.execute (...)", filter.toString ());
                agent.handleEvent (new MethodEnterEvent (_pm, impl));
            }
        }
        // The finally block sends the exit event on every path: a cache hit, a miss, or an
        // exception from the wrapped query.
        try {
            // The key is built from the current query state, so it must be created at execution
            // time rather than cached on this object.
            final QueryKey qk = new QueryKey (_query);
            l = checkCache (qk);
            // A hit returns without running the wrapped query at all.
            if (l != null) {
                return l;
            }
            // On a miss the wrapped query runs, and wrapResult decides whether its result is
            // tracked for caching.
            return wrapResult (((Query) _query).execute (), qk);
        } finally {
            if (agent != null) {
                agent.handleEvent (new MethodExitEvent (_pm, impl));
            }
        }
    }

    public Object execute (final Object p1) {
        List l;
        final MethodInfoImpl impl;
        final ProfilingAgent agent;
        if (_pm == null) {
            agent = null;
            impl = null;
        } else {
            agent = ((ProfilingAgentProvider) _pm).getProfilingAgent ();
            if (agent == null) {
                impl = null;
            } else {
                final QueryFormatter qf = new QueryFormatter ();
                final StringBuffer filter = new StringBuffer ().append (qf.printFilter ((KodoQuerySPI) _query));
                impl = new MethodInfoImpl ("CacheQuery.execute (...)", filter.toString ());
                agent.handleEvent (new MethodEnterEvent (_pm, impl));
            }
        }
        try {
            // The single parameter becomes part of the key, so the same filter with a different
            // value maps to a different cache entry.
            final QueryKey qk = new QueryKey (_query, p1);
            l = checkCache (qk);
            if (l != null) {
                return l;
            }
            return wrapResult (((Query) _query).execute (p1), qk);
        } finally {
            if (agent != null) {
                agent.handleEvent (new MethodExitEvent (_pm, impl));
            }
        }
    }

    public Object execute (final Object p1, final Object p2) {
        List l;
        final MethodInfoImpl impl;
        final ProfilingAgent agent;
        if (_pm == null) {
            agent = null;
            impl = null;
        } else {
            agent = ((ProfilingAgentProvider) _pm).getProfilingAgent ();
            if (agent == null) {
                impl = null;
            } else {
                final QueryFormatter qf = new QueryFormatter ();
                final StringBuffer filter = new StringBuffer ().append (qf.printFilter ((KodoQuerySPI) _query));
                impl = new MethodInfoImpl ("CacheQuery.execute (...)", filter.toString ());
                agent.handleEvent (new MethodEnterEvent (_pm, impl));
            }
        }
        try {
            // Both parameters form part of the key.
            final QueryKey qk = new QueryKey (_query, p1, p2);
            l = checkCache (qk);
            if (l != null) {
                return l;
            }
            return wrapResult (((Query) _query).execute (p1, p2), qk);
        } finally {
            if (agent != null) {
                agent.handleEvent (new MethodExitEvent (_pm, impl));
            }
        }
    }

    public Object execute (final Object p1, final Object p2, final Object p3) {
        List l;
        final MethodInfoImpl impl;
        final ProfilingAgent agent;
        if (_pm == null) {
            agent = null;
            impl = null;
        } else {
            agent = ((ProfilingAgentProvider) _pm).getProfilingAgent ();
            if (agent == null) {
                impl = null;
            } else {
                final QueryFormatter qf = new QueryFormatter ();
                final StringBuffer filter = new StringBuffer ().append (qf.printFilter ((KodoQuerySPI) _query));
                impl = new MethodInfoImpl ("CacheQuery.execute (...)", filter.toString ());
                agent.handleEvent (new MethodEnterEvent (_pm, impl));
            }
        }
        try {
            // All three parameters form part of the key.
            final QueryKey qk = new QueryKey (_query, p1, p2, p3);
            l = checkCache (qk);
            if (l != null) {
                return l;
            }
            return wrapResult (((Query) _query).execute (p1, p2, p3), qk);
        } finally {
            if (agent != null) {
                agent.handleEvent (new MethodExitEvent (_pm, impl));
            }
        }
    }

    public Object executeWithMap (final Map params) {
        List l;
        final MethodInfoImpl impl;
        final ProfilingAgent agent;
        if (_pm == null) {
            agent = null;
            impl = null;
        } else {
            agent = ((ProfilingAgentProvider) _pm).getProfilingAgent ();
            if (agent == null) {
                impl = null;
            } else {
                final QueryFormatter qf = new QueryFormatter ();
                final StringBuffer filter = new StringBuffer ().append (qf.printFilter ((KodoQuerySPI) _query));
                impl = new MethodInfoImpl ("CacheQuery.execute (...)", filter.toString ());
                agent.handleEvent (new MethodEnterEvent (_pm, impl));
            }
        }
        try {
            // The key is built from the parameter map, so each distinct set of bound values is
            // cached separately.
            final QueryKey qk = new QueryKey (_query, params);
            l = checkCache (qk);
            if (l != null) {
                return l;
            }
            return wrapResult (((Query) _query).executeWithMap (params), qk);
        } finally {
            if (agent != null) {
                agent.handleEvent (new MethodExitEvent (_pm, impl));
            }
        }
    }

    public Object executeWithArray (final Object[] params) {
        List l;
        final MethodInfoImpl impl;
        final ProfilingAgent agent;
        if (_pm == null) {
            agent = null;
            impl = null;
        } else {
            agent = ((ProfilingAgentProvider) _pm).getProfilingAgent ();
            if (agent == null) {
                impl = null;
            } else {
                final QueryFormatter qf = new QueryFormatter ();
                final StringBuffer filter = new StringBuffer ().append (qf.printFilter ((KodoQuerySPI) _query));
                impl = new MethodInfoImpl ("CacheQuery.execute (...)", filter.toString ());
                agent.handleEvent (new MethodEnterEvent (_pm, impl));
            }
        }
        try {
            // The key is built from the parameter array. The cache lookup and result wrapping
            // match the other variants.
            final QueryKey qk = new QueryKey (_query, params);
            l = checkCache (qk);
            if (l != null) {
                return l;
            }
            return wrapResult (((Query) _query).executeWithArray (params), qk);
        } finally {
            if (agent != null) {
                agent.handleEvent (new MethodExitEvent (_pm, impl));
            }
        }
    }

    public PersistenceManager getPersistenceManager () {
        return ((Query) _query).getPersistenceManager ();
    }

    /**
     * Dispatches on the kind of result. Cached results are only flagged closed, caching lists are
     * unregistered and aborted, and anything else goes to the wrapped query.
     */
    public void close (final Object arg) {
        // The wrapped query's lock is held for the whole close. It is released in the finally
        // block even if closing throws.
        _query.lock ();
        try {
            if (arg instanceof CachedResultList) {
                ((CachedResultList) arg).close ();
            } else if (arg instanceof CachingRandomAccessList) {
                final CachingRandomAccessList l = (CachingRandomAccessList) arg;
                synchronized (_lists) {
                    // The search compares by identity rather than equals, so a different list with
                    // equal contents is not removed by mistake. Only the first match from the end
                    // is dropped.
                    for (int i = _lists.size () - 1; i >= 0; i--) {
                        if (_lists.get (i) == l) {
                            _lists.remove (i);
                            break;
                        }
                    }
                }
                ((Query) _query).close (l.getDelegate ());
                // Caching is stopped on the closed list after it has been closed and unregistered.
                l.abortCaching ();
            } else {
                ((Query) _query).close (arg);
            }
        } finally {
            _query.unlock ();
        }
    }

    /**
     * Caching is aborted on every open list before the wrapped query closes its results. After
     * this call, results of later executions are also aborted when they are created.
     */
    public void closeAll () {
        abortCaching ();
        ((Query) _query).closeAll ();
    }

    public String getLanguage () {
        return ((KodoQuery) _query).getLanguage ();
    }

    public FetchConfiguration getFetchConfiguration () {
        return ((KodoQuery) _query).getFetchConfiguration ();
    }

    public Collection getFilterListeners () {
        return ((KodoQuery) _query).getFilterListeners ();
    }

    public void registerListener (final FilterListener listener) {
        ((KodoQuery) _query).registerListener (listener);
    }

    public Collection getAggregateListeners () {
        return ((KodoQuery) _query).getAggregateListeners ();
    }

    public void registerListener (final AggregateListener listener) {
        ((KodoQuery) _query).registerListener (listener);
    }

    public KodoExtent getCandidateExtent () {
        return ((KodoQuery) _query).getCandidateExtent ();
    }

    public Collection getCandidateCollection () {
        return ((KodoQuery) _query).getCandidateCollection ();
    }

    public Class getCandidateClass () {
        return ((KodoQuery) _query).getCandidateClass ();
    }

    public boolean hasSubclasses () {
        return ((KodoQuery) _query).hasSubclasses ();
    }

    public String getFilter () {
        return ((KodoQuery) _query).getFilter ();
    }

    public String getOrdering () {
        return ((KodoQuery) _query).getOrdering ();
    }

    public String getImports () {
        return ((KodoQuery) _query).getImports ();
    }

    public String getParameters () {
        return ((KodoQuery) _query).getParameters ();
    }

    public String getVariables () {
        return ((KodoQuery) _query).getVariables ();
    }

    public String getResult () {
        return ((KodoQuery) _query).getResult ();
    }

    public boolean isAggregate () {
        return _query.isAggregate ();
    }

    public void setUnique (final boolean unique) {
        ((KodoQuery) _query).setUnique (unique);
    }

    public Boolean getUnique () {
        return ((KodoQuery) _query).getUnique ();
    }

    public void setResult (final String result) {
        ((KodoQuery) _query).setResult (result);
    }

    public void setResultClass (final Class cls) {
        ((KodoQuery) _query).setResultClass (cls);
    }

    public Class getResultClass () {
        return ((KodoQuery) _query).getResultClass ();
    }

    public void setGrouping (final String grouping) {
        ((Query) _query).setGrouping (grouping);
    }

    public void setRange (final long start, final long end) {
        ((Query) _query).setRange (start, end);
    }

    public void setRange (final String range) {
        ((Query) _query).setRange (range);
    }

    public void addExtension (final String key, final Object value) {
        ((Query) _query).addExtension (key, value);
    }

    public void setExtensions (final Map extensions) {
        ((Query) _query).setExtensions (extensions);
    }

    public FetchPlan getFetchPlan () {
        return ((Query) _query).getFetchPlan ();
    }

    public long deletePersistentAll () {
        return ((Query) _query).deletePersistentAll ();
    }

    public long deletePersistentAll (final Object[] params) {
        return ((Query) _query).deletePersistentAll (params);
    }

    public long deletePersistentAll (final Map params) {
        return ((Query) _query).deletePersistentAll (params);
    }

    public void setUnmodifiable () {
        ((Query) _query).setUnmodifiable ();
    }

    public boolean isUnmodifiable () {
        return ((Query) _query).isUnmodifiable ();
    }

    /**
     * Returns an empty array for any parameters; the wrapped query is not consulted.
     */
    public String[] getDataStoreActions (final Map parameters) {
        return new String[0];
    }

    public ClassMetaData[] getAccessPathMetaDatas () {
        return _query.getAccessPathMetaDatas ();
    }

    public String[] getImportPackages () {
        return _query.getImportPackages ();
    }

    public Map getParameterTypes () {
        return _query.getParameterTypes ();
    }

    public Map getVariableTypes () {
        return _query.getVariableTypes ();
    }

    public String[] getOrderingCriteria () {
        return _query.getOrderingCriteria ();
    }

    public boolean[] getAscending () {
        return _query.getAscending ();
    }

    public String[] getResultExpressions () {
        return _query.getResultExpressions ();
    }

    public String[] getAliases () {
        return _query.getAliases ();
    }

    /**
     * This is the same lock that close takes around its work.
     */
    public void lock () {
        _query.lock ();
    }

    public void unlock () {
        _query.unlock ();
    }

    //
    // ResultList implementation used when retrieving query results from cache.
    //
    static class CachedResultList extends AbstractList implements ResultList {

        /**
         * Set only by close. Once true, get throws JDOUserException.
         */
        private boolean _closed = false;
        /**
         * The cached object ids, one per result position.
         */
        private List _oids;
        /**
         * Objects already loaded, at the same positions as _oids. A null slot means the object has
         * not been loaded yet.
         */
        private Object[] _objects;
        private KodoPersistenceManager _pm;

        /**
         * The array length is fixed from the id count here. For example, three ids give three
         * empty slots, and size reports three before anything is loaded.
         */
        private CachedResultList (final List oids, final KodoPersistenceManager pm) {
            _oids = oids;
            _objects = new Object[_oids.size ()];
            _pm = pm;
        }

        /**
         * Loads on demand. For example, get(1) on a list of three resolves only the second id, and
         * a repeated get(1) returns the stored object without another lookup.
         */
        public Object get (final int index) {
            assertOpen ();
            // If the lookup itself returned null, the slot stays null and the next get for that
            // index looks the id up again.
            if (_objects[index] == null) {
                final Object oid = _oids.get (index);
                // The lookup is made with validation turned off, and the object is stored for
                // later calls.
                _objects[index] = ((PersistenceManager) _pm).getObjectById (oid, false);
            }
            return _objects[index];
        }

        public int size () {
            // The size comes from the array, which matches the id count fixed at construction.
            return _objects.length;
        }

        public Iterator iterator () {
            return listIterator (0);
        }

        public ListIterator listIterator () {
            return listIterator (0);
        }

        public ListIterator listIterator (final int index) {
            // The inherited list iterator reads through get, so every step of iteration also
            // performs the closed check and lazy loading.
            return new ResultListIterator (super.listIterator (index), this);
        }

        public void close () {
            // Closing only sets the flag. Objects already loaded stay referenced in the array.
            _closed = true;
        }

        public boolean isClosed () {
            return _closed;
        }

        /**
         * Called at the start of each get, so reading any element after close fails, including
         * elements that were already loaded.
         */
        private void assertOpen () {
            if (_closed) {
                throw new JDOUserException (_loc.get ("list-closed"));
            }
        }
    }
}
