package kodo.query;

import com.belridex.rop.ResultObjectProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.FatalInternalException;

/**
 * A JDOQL query. This class runs queries in memory; datastore subclasses
 * override the hooks that build and run the datastore form.
 */
public class JDOQLQuery
    extends AbstractQuery
{
    /**
     * Shared by every query. It is filled once in the static block and only read after that.
     */
    private static final Map _listeners = new HashMap();
    private static final Map _aggregates = new HashMap();

    static {
        // Each tag also chooses its behaviour inside StringFilterListener. A tag not handled there
        // by name is evaluated as a wildcard match.
        String[] tags = { "startsWith", "endsWith", "stringContains",
            "matches", "wildcardMatch", "toLowerCase", "toUpperCase" };
        for (int i = 0; i < tags.length; i++)
            _listeners.put(tags[i], new StringFilterListener(tags[i]));

        // Keyed by each listener's own getTag, so a lookup key always equals the tag the listener
        // reports.
        AggregateListener[] aggs = { new Count(), new Avg(), new Min(),
            new Max(), new Sum() };
        for (int i = 0; i < aggs.length; i++)
            _aggregates.put(aggs[i].getTag(), aggs[i]);
    }

    /**
     * Users get queries from {@link javax.jdo.PersistenceManager#newQuery}.
     *
     * @param template a query whose settings are copied, or null
     */
    public JDOQLQuery(KodoPersistenceManager pm, Object template) {
        super(pm, template);
    }

    public String getLanguage() {
        return "javax.jdo.query.JDOQL";
    }

    protected boolean supportsInMemoryExecution() {
        return true;
    }

    protected boolean supportsDataStoreExecution() {
        return false;
    }

    /**
     * An executor that parses the filter, ordering and result with the
     * factory of {@link #getExpressionFactory} and runs them through the
     * hooks below. Executors are shared between queries with the same
     * compilation, so they keep no state of one query.
     */
    protected Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subs) {
        return new DataStoreExecutor(this, meta, subs);
    }

    /**
     * An executor that evaluates the query against the candidate
     * collection or extent in memory.
     */
    protected Executor newInMemoryExecutor(ClassMetaData meta, boolean subs) {
        return new InMemoryExecutor(this, meta, subs);
    }

    /**
     * The datastore statements for the parsed query. This class has no
     * datastore form, so there are none.
     */
    protected String[] getDataStoreActions(ClassMetaData meta, boolean subs,
        ExpressionFactory factory, Expression exp, Value[] results,
        String[] aliases, Map params) {
        return new String[0];
    }

    /**
     * Run the parsed query. This class has no datastore form; it is never
     * asked, because it does not support datastore execution.
     */
    protected ResultObjectProvider executeQuery(ClassMetaData meta,
        boolean subs, ExpressionFactory factory, Expression exp,
        Value[] results, String[] aliases, Map params) {
        throw new FatalInternalException();
    }

    /**
     * The factory that builds the parsed query for the given candidate:
     * here the in-memory one.
     */
    protected ExpressionFactory getExpressionFactory(ClassMetaData meta) {
        // A new factory is made on every call. Parsed keeps the one it was built with, so
        // executeQuery receives that same instance.
        return new InMemoryExpressionFactory();
    }

    /**
     * The built-in filter listener of the given tag, or null: here the
     * in-memory string methods.
     */
    protected FilterListener getStandardFilterListener(String tag) {
        return (FilterListener) _listeners.get(tag);
    }

    /**
     * The built-in aggregate listener of the given tag, or null: here the
     * in-memory count, avg, min, max and sum.
     */
    protected AggregateListener getStandardAggregateListener(String tag) {
        return (AggregateListener) _aggregates.get(tag);
    }

    /**
     * Resolves the names of this query's filter: declared parameters and
     * variables, classes through the imports, and listeners registered on
     * the query, then configured ones, then the standard ones.
     */
    private Resolver newResolver() {
        return new Resolver() {
            public boolean isParameter(String name) {
                return getParameterTypes().containsKey(name);
            }

            public boolean isVariable(String name) {
                return getVariableTypes().containsKey(name);
            }

            public Class getParameterClass(String name) {
                return (Class) getParameterTypes().get(name);
            }

            public Class getVariableClass(String name) {
                return (Class) getVariableTypes().get(name);
            }

            public Class classForName(String name) {
                return JDOQLQuery.this.classForName(name);
            }

            public boolean getSortDirection(int orderingIndex) {
                // An index at or past the number of orderings throws
                // ArrayIndexOutOfBoundsException.
                return getAscending()[orderingIndex];
            }

            public FilterListener getFilterListener(String tag) {
                // The query's own listeners are searched first, so they override a configured or
                // standard listener with the same tag.
                FilterListener listener = (FilterListener) find(tag,
                    getFilterListeners(), true);
                if (listener == null)
                    listener = (FilterListener) find(tag, configured()
                        .getFilterListenerInstances(), true);
                if (listener == null)
                    listener = getStandardFilterListener(tag);
                return listener;
            }

            public AggregateListener getAggregateListener(String tag) {
                AggregateListener listener = (AggregateListener) find(tag,
                    getAggregateListeners(), false);
                if (listener == null)
                    listener = (AggregateListener) find(tag, configured()
                        .getAggregateListenerInstances(), false);
                if (listener == null)
                    listener = getStandardAggregateListener(tag);
                return listener;
            }

            private JDOConfiguration configured() {
                return ((KodoPersistenceManager) getPersistenceManager())
                    .getConfiguration();
            }

            private Object find(String tag, Object[] listeners,
                boolean filter) {
                // A null array means none are configured and gives null.
                return (listeners == null) ? null
                    : find(tag, Arrays.asList(listeners), filter);
            }

            private Object find(String tag, Collection listeners,
                boolean filter) {
                Object listener;
                String t;
                for (Iterator itr = listeners.iterator(); itr.hasNext();) {
                    listener = itr.next();
                    // The flag chooses the cast. If the flag does not match the kind of listener
                    // in the collection, this throws ClassCastException.
                    t = (filter) ? ((FilterListener) listener).getTag()
                        : ((AggregateListener) listener).getTag();
                    // The first match wins, so when one source holds duplicate tags, the earlier
                    // listener is used.
                    if (tag.equals(t))
                        return listener;
                }
                return null;
            }
        };
    }

    /**
     * The parsed form of a query for one candidate metadata, made with the
     * factory of the given query.
     */
    private static class Parsed {

        final ClassMetaData meta;
        final boolean subs;
        final ExpressionFactory factory;
        final Expression exp;
        final Value[] results;
        final ClassMetaData[] access;
        final boolean aggregate;

        Parsed(JDOQLQuery q, ClassMetaData meta, boolean subs,
            ExpressionFactory factory) {
            this.meta = meta;
            this.subs = subs;
            this.factory = factory;
            // Parsing happens here, when the executor is built. A bad filter, ordering or result
            // fails then, not at execution.
            FilterParser parser = new FilterParser(factory, q.newResolver(),
                meta);
            exp = parser.parseFilter(q.getFilter(), q.getOrderingCriteria());
            results = parser.parseResult(q.getResultExpressions());
            access = parser.getAccessPathMetaDatas();
            aggregate = parser.isAggregate();
        }
    }

    /**
     * Runs the parsed query through the datastore hooks of the query it is
     * given.
     */
    private static class DataStoreExecutor
        implements Executor {

        private final Parsed _parsed;

        DataStoreExecutor(JDOQLQuery q, ClassMetaData meta, boolean subs) {
            // The factory comes from the overridable hook, so a subclass parses with its own
            // factory. Its executeQuery then gets back that same factory.
            _parsed = new Parsed(q, meta, subs, q.getExpressionFactory(meta));
        }

        public ResultObjectProvider executeQuery(AbstractQuery query,
            Map params) {
            // Only the parsed parts are cached. Aliases and parameter values come from the query
            // passed in, so a shared executor can serve several queries.
            return ((JDOQLQuery) query).executeQuery(_parsed.meta,
                _parsed.subs, _parsed.factory, _parsed.exp, _parsed.results,
                query.getAliases(), params);
        }

        public String[] getDataStoreActions(AbstractQuery query, Map params) {
            return ((JDOQLQuery) query).getDataStoreActions(_parsed.meta,
                _parsed.subs, _parsed.factory, _parsed.exp, _parsed.results,
                query.getAliases(), params);
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery query) {
            return _parsed.access;
        }

        public boolean isAggregate(AbstractQuery query) {
            return _parsed.aggregate;
        }
    }

    /**
     * Evaluates the parsed query against the candidate collection, or else
     * the candidate extent, in memory.
     */
    private static class InMemoryExecutor
        implements Executor {

        private final Parsed _parsed;

        InMemoryExecutor(JDOQLQuery q, ClassMetaData meta, boolean subs) {
            // Always the in-memory factory, whatever getExpressionFactory returns. The cast in
            // executeQuery depends on this.
            _parsed = new Parsed(q, meta, subs, new InMemoryExpressionFactory());
        }

        public ResultObjectProvider executeQuery(AbstractQuery query,
            Map params) {
            Collection cands = query.getCandidateCollection();
            // A set candidate collection takes precedence. Otherwise the whole extent is loaded as
            // a list.
            if (cands == null)
                cands = query.getCandidateExtent().list();
            return ((InMemoryExpressionFactory) _parsed.factory).evaluate
                ((KodoPersistenceManager) query.getPersistenceManager(),
                cands, _parsed.meta.getDescribedType(), _parsed.subs,
                _parsed.exp, _parsed.results, query.getAliases(),
                query.getResultClass(), params);
        }

        public String[] getDataStoreActions(AbstractQuery query, Map params) {
            // Nothing runs in the datastore, so there are no statements.
            return new String[0];
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery query) {
            return _parsed.access;
        }

        public boolean isAggregate(AbstractQuery query) {
            return _parsed.aggregate;
        }
    }
}
