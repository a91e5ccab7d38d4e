/*
 * Query for remote clients that runs data-store execution on the server and in-memory execution
 * locally. Data-store execution returns a provider that sends a query result command through the
 * client store manager and packs each row into the requested result class when one is set.
 * In-memory execution, available only for JDOQL and MethodQL, lazily builds a local JDOQL or
 * method query over this query. It feeds that query the candidate class's extent as candidates and
 * wraps the resulting list. The cached local query and aggregate flag are cleared whenever
 * compilation is invalidated.
 */
package kodo.remote;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.meta.ClassMetaData;
import kodo.query.AbstractQuery;
import kodo.query.JDOQLQuery;
import kodo.query.KodoQuery;
import kodo.query.KodoQuerySPI;
import kodo.query.MethodQuery;
import kodo.query.ResultPacker;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;

import serp.util.Localizer;

/**
 * Client-side JDO Query.
 *
 */
class ClientQuery
    extends AbstractQuery
{
    /**
     * The localizer's class is resolved lazily through loadClass and cached in the static
     * clientQueryClass field.
     */
    private static final Localizer _loc = Localizer.forPackage(
        (ClientQuery.clientQueryClass == null) ? ( clientQueryClass = loadClass
        ("kodo.remote.ClientQuery")) : ClientQuery.clientQueryClass);

    private final transient ClientStoreManager _store;
    private final String _language;

    private KodoQuerySPI _query = null;
    private Boolean _agg = null;

    public ClientQuery(ClientStoreManager store, String language, Object copy)
    {
        super(store.getPersistenceManager(), copy);
        _store = store;
        _language = language;
    }

    public String getLanguage()
    {
        return _language;
    }

    protected Executor newInMemoryExecutor(ClassMetaData meta,
        boolean subs)
    {
        return new ClientExecutor(meta.getDescribedType(), subs, true);
    }

    protected Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subs)
    {
        return new ClientExecutor(meta.getDescribedType(), subs, false);
    }

    protected boolean supportsInMemoryExecution()
    {
        // in-memory execution is only available for JDOQL and MethodQL
        return "javax.jdo.query.JDOQL".equals(_language)
            || "kodo.MethodQL".equals(_language);
    }

    protected boolean supportsDataStoreExecution()
    {
        return true;
    }
    
    protected boolean bindParameters(Map params)
    {
        return false;
    }

    protected boolean bindVariables(Map variables)
    {
        return false;
    }

    /**
     * Drops the cached local query and aggregate flag so the next use rebuilds them against the
     * new compilation.
     */
    protected void invalidateCompilation()
    {
        super.invalidateCompilation();
        _query = null;
        _agg = null;
    }

    private KodoQuerySPI getInMemoryQuery()
    {
        // Built once per compilation; for any other language it stays null, so callers must handle
        // a null result.
        if (_query == null) {
            KodoPersistenceManager pm =
                (KodoPersistenceManager)_store.getPersistenceManager();
            if ("javax.jdo.query.JDOQL".equals(_language))
                _query = new JDOQLQuery(pm, this);
            else if ("kodo.MethodQL".equals(_language))
                _query = new MethodQuery(pm, this);
            // Non-unique mode is set so the in-memory result can be cast to a List in
            // executeQuery.
            if (_query != null)
                ((KodoQuery) _query).setUnique(false);
        }
        return _query;
    }

    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (Exception e) {
            // Any lookup failure, such as ClassNotFoundException, is rethrown as
            // NoClassDefFoundError carrying the original message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static class ClientExecutor
        implements Executor
    {
        private final Class _cls;
        private final boolean _subs;
        private final boolean _inMem;

        public ClientExecutor(Class cls, boolean subs, boolean inMem)
        {
            _cls = cls;
            _subs = subs;
            _inMem = inMem;
        }

        /**
         * With no local query, meaning a language other than JDOQL or MethodQL, there are no
         * access paths, reported as an empty array.
         */
        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery q)
        {
            ClientQuery cq = (ClientQuery) q;
            KodoQuerySPI mem = cq.getInMemoryQuery();
            return (mem == null) ? new ClassMetaData[0] :
                mem.getAccessPathMetaDatas();
        }

        public String[] getDataStoreActions(AbstractQuery q, Map params)
        {
            // No data-store actions are listed; the result is always an empty array.
            return new String[0];
        }

        public ResultObjectProvider executeQuery(AbstractQuery q, Map params)
        {
            ClientQuery cq = (ClientQuery) q;
            // Data-store executors return a remote provider built from the query, candidate class
            // and parameters.
            if (!_inMem)
                return new QueryResultObjectProvider(cq, _cls, params);

            // execute the query and put its result in a list rop
            KodoQuery mem = cq.getInMemoryQuery();
            KodoExtent extent =
                (KodoExtent) ((PersistenceManager)cq._store.
                getPersistenceManager()).getExtent(_cls, _subs);
            // With ignoreCache off, the extent list reflects changes made in this persistence
            // manager.
            extent.setIgnoreCache(false);
            ((Query) mem).setCandidates(extent.list());
            List results = (List) ((Query) mem).executeWithMap(params);
            return new ListResultObjectProvider(results);
        }

        public boolean isAggregate(AbstractQuery q)
        {
            // Queries without a result string are never aggregate; otherwise the answer is
            // computed once from the local query and cached in _agg, and it is false when no local
            // query exists.
            if (q.getResult() == null)
                return false;

            ClientQuery cq = (ClientQuery) q;
            if (cq._agg == null) {
                KodoQuerySPI mem = cq.getInMemoryQuery();
                cq._agg = (mem != null
                    && mem.isAggregate()) ? Boolean.TRUE : Boolean.FALSE;
            }
            return cq._agg.booleanValue();
        }
    }

    private static class QueryResultObjectProvider
        extends ClientResultObjectProvider
        implements ResultPacker.Result
    {
        private final ClientQuery _query;
        private final Class _cls;
        private final Map _params;

        private ResultPacker _packer = null;
        private Object[] _array = null;

        public QueryResultObjectProvider(ClientQuery query, Class cls,
            Map params)
        {
            super(query._store, ((AbstractQuery)query).getFetchConfiguration());
            _query = query;
            _cls = cls;
            _params = params;

            // do we need to pack the result?
            String resultString = ((AbstractQuery) query).getResult();
            Class resultClass = ((AbstractQuery) query).getResultClass();
            // Packing is skipped when there is no result string, no result class, or the result
            // class is Object[], since rows already arrive as object arrays.
            if (resultString == null || resultClass == null || resultClass ==
                ((objectArrayClass == null) ? (objectArrayClass=loadClass
                ("[Ljava.lang.Object;")) :objectArrayClass))
                return;

            _packer = new ResultPacker(((AbstractQuery) query).getAliases(),
                resultClass);
        }

        public Object getResultObject()
            throws Exception
        {
            Object obj = super.getResultObject();
            if (_packer != null) {
                // Keeps the raw row so the packer can read columns back through get(i) while
                // packing.
                _array = (Object[]) obj;
                obj = _packer.pack(this);
            }
            return obj;
        }

        /**
         * Only the initializing response sets _agg, and only while it is still unknown, so a value
         * already computed locally by isAggregate is kept.
         */
        protected void setResponseState(ResultCommand cmd)
        {
            // if we haven't yet determined if this query is an aggregate,
            // record it from the initializing response
            if (_query._agg == null && cmd.getInitialize())
                _query._agg = ((QueryResultCommand) cmd).isAggregate () ?
                    Boolean.TRUE : Boolean.FALSE;
        }

        protected ResultCommand newResultCommand()
        {
            return new QueryResultCommand(_query, _cls, _params);
        }

        protected boolean getResultsOnInitialize()
        {
            return false;
        }

        public Object get(int i)
        {
            // Returns null before any row has been read.
            return (_array == null) ? null : _array[i];
        }

        static Class loadClass(String className)
        {
            try {
                return Class.forName(className);
            } catch (Exception e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        /**
         * Lazily filled cache of the Object[] class used in the packing check.
         */
        static Class objectArrayClass;
    }

    static Class clientQueryClass;
}
