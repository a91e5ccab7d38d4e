package kodo.query;

import com.belridex.rop.ResultObjectProvider;

import java.util.Map;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * A JDOQL query. This class runs queries in memory; datastore subclasses
 * override the hooks that build and run the datastore form.
 */
public class JDOQLQuery
    extends AbstractQuery
{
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
        throw new UnsupportedOperationException("#6");
    }

    /**
     * An executor that evaluates the query against the candidate
     * collection or extent in memory.
     */
    protected Executor newInMemoryExecutor(ClassMetaData meta, boolean subs) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * The datastore statements for the parsed query.
     */
    protected String[] getDataStoreActions(ClassMetaData meta, boolean subs,
        ExpressionFactory factory, Expression exp, Value[] results,
        String[] aliases, Map params) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Run the parsed query.
     */
    protected ResultObjectProvider executeQuery(ClassMetaData meta,
        boolean subs, ExpressionFactory factory, Expression exp,
        Value[] results, String[] aliases, Map params) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * The factory that builds the parsed query for the given candidate.
     */
    protected ExpressionFactory getExpressionFactory(ClassMetaData meta) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * The built-in filter listener of the given tag, or null.
     */
    protected FilterListener getStandardFilterListener(String tag) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * The built-in aggregate listener of the given tag, or null.
     */
    protected AggregateListener getStandardAggregateListener(String tag) {
        throw new UnsupportedOperationException("#6");
    }
}
