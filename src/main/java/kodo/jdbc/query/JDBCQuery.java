/*
 * Runs JDOQL queries against a relational store by evaluating compiled expression trees into SQL
 * selects. Filter method tags and aggregate tags resolve through two static tables of JDBC
 * listeners. Each compilation gets an expression factory with its own template select. Execution
 * evaluates that factory into a select and reads rows through a result provider. When evaluation
 * yields no select, it tries the mapping's own load first and otherwise selects the whole class.
 * The compilation key also records join syntax and vertical query mode. In per-subclass mode, a
 * hierarchy with vertical subclasses is split into one executor per class, which are merged.
 */
package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.VerticalClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.runtime.SelectResultObjectProviderImpl;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.query.AbstractQuery;
import kodo.query.AggregateListener;
import kodo.query.Expression;
import kodo.query.ExpressionFactory;
import kodo.query.FilterListener;
import kodo.query.JDOQLQuery;
import kodo.query.Value;

/**
 * SQL-based JDOQLQuery implementation.
 */
public class JDBCQuery
    extends JDOQLQuery
{
    /**
     * Shared listener instances keyed by the tag used in query text; both maps are filled once in
     * the static block and only read by the lookup methods.
     */
    private static final Map _listeners = new HashMap();
    private static final Map _aggregates = new HashMap();

    static {
        _listeners.put("endsWith", new JDBCEndsWith());
        _listeners.put("matches", new JDBCMatches());
        _listeners.put("startsWith", new JDBCStartsWith());
        _listeners.put("stringContains", new JDBCStringContains());
        _listeners.put("toUpperCase", new JDBCToUpperCase());
        _listeners.put("toLowerCase", new JDBCToLowerCase());
        _listeners.put("wildcardMatch", new JDBCWildcardMatch());
        _listeners.put("getColumn", new GetColumn());
        _listeners.put("sqlExp", new SQLExpression());
        _listeners.put("sqlVal", new SQLValue());

        _aggregates.put("count", new JDBCCount());
        _aggregates.put("avg", new JDBCAverage());
        _aggregates.put("min", new JDBCMin());
        _aggregates.put("max", new JDBCMax());
        _aggregates.put("sum", new JDBCSum());
    }

    private final transient JDBCStoreManager _store;

    /**
     * This constructor is public to allow instantiation via reflection.
     * Users should never directly instantiate queries; instead,
     * get an instance via {@link PersistenceManager#newQuery}.
     */
    public JDBCQuery(JDBCStoreManager store, Object copy) {
        // The superclass receives the store's persistence manager, and copy is passed through
        // unchanged.
        super(store.getPersistenceManager(), copy);
        _store = store;
    }

    protected boolean supportsDataStoreExecution() {
        return true;
    }

    protected CompilationKey newCompilationKey() {
        return new JDBCCompilationKey();
    }

    protected void populateCompilationKey(CompilationKey key) {
        super.populateCompilationKey(key);

        // Join syntax and vertical query mode change the SQL produced, so queries that differ in
        // either are compiled separately.
        JDBCCompilationKey jkey = (JDBCCompilationKey) key;
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) getFetchConfiguration();
        jkey.joinSyntax = fetch.getJoinSyntax();
        jkey.verticalQueryMode = fetch.getVerticalQueryMode();
    }

    protected String[] getDataStoreActions(ClassMetaData meta,
        boolean subclasses, ExpressionFactory factory, Expression exp,
        Value[] vals, String[] aliases, Map params) {
        // Falls back to a plain select of the class when evaluation yields no select; the single
        // returned string is that select's SQL.
        Select sel = getSelect(meta, subclasses, factory, exp, vals, params);
        if (sel == null)
            sel = getBaseSelect(meta, subclasses);
        if (sel == null)
            return new String[0];
        return new String[]{ sel.toSelect(false).getSQL(true) };
    }

    private Select getSelect(ClassMetaData meta, boolean subclasses,
        ExpressionFactory factory, Expression exp, Value[] vals, Map params) {
        // The casts assume the factory came from getExpressionFactory and the metadata is a
        // ClassMapping.
        JDBCExpressionFactory jdbcFactory = (JDBCExpressionFactory) factory;
        ClassMapping mapping = (ClassMapping) meta;
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) getFetchConfiguration();
        return jdbcFactory.evaluate(_store, exp, vals, mapping, subclasses, fetch, params);
    }

    private Select getBaseSelect(ClassMetaData meta, boolean subclasses) {
        ClassMapping mapping = (ClassMapping) meta;
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) getFetchConfiguration();
        Select sel = new Select(_store.getConfiguration());
        // Same subclass code as the factory uses: 1 when subclasses are included, 2 when not.
        int subs = (subclasses) ? 1 : 2;
        sel.select(mapping, subs, _store, fetch, 2);
        return sel;
    }

    protected ResultObjectProvider executeQuery(ClassMetaData meta,
        boolean subclasses, ExpressionFactory factory, Expression exp,
        Value[] vals, String[] aliases, Map params) {
        ClassMapping mapping = (ClassMapping) meta;
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) getFetchConfiguration();
        try {
            Select sel = getSelect(meta, subclasses, factory, exp, vals, params);
            // A null select means there are no criteria, orderings or result values, so the whole
            // extent is wanted.
            if (sel == null) {
                // load all instances from the persistent cache if possible
                ResultObjectProvider rop = mapping.load(_store, subclasses,
                    fetch);
                if (rop != null)
                    return rop;

                sel = getBaseSelect(mapping, subclasses);
                return new SelectResultObjectProviderImpl(sel, mapping, _store,
                    fetch);
            }
            // Without result values each row becomes an instance of the mapping; with them, a
            // query result provider builds results from the values, aliases and result class.
            if (vals.length == 0)
                return new SelectResultObjectProviderImpl(sel, mapping, _store,
                    fetch);
            return new QueryResultObjectProvider(sel, _store, fetch,
                vals, aliases, getResultClass());
        } catch (SQLException se) {
            // SQL errors are rethrown as the store's data-store exception.
            throw SQLExceptions.getDataStore(se);
        }
    }

    protected ExpressionFactory getExpressionFactory(ClassMetaData meta) {
        ClassMapping mapping = (ClassMapping) meta;
        // A new select per factory, given the fetch configuration's join syntax, becomes that
        // factory's template.
        Select sel = new Select(_store.getConfiguration());
        sel.setJoinSyntax(((JDBCFetchConfiguration) getFetchConfiguration()).
            getJoinSyntax());
        return new JDBCExpressionFactory(sel, mapping);
    }

    protected FilterListener getStandardFilterListener(String tag) {
        // An unknown tag returns null.
        return (FilterListener) _listeners.get(tag);
    }

    protected AggregateListener getStandardAggregateListener(String tag) {
        return (AggregateListener) _aggregates.get(tag);
    }

    protected Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subclasses) {
        // if we don't need subclasses or there's a result loaded, just return
        // the normal executor
        if (!subclasses || getResult() != null)
            return super.newDataStoreExecutor(meta, subclasses);

        // determine how to handle subclasses
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) getFetchConfiguration();
        int mode = fetch.getVerticalQueryMode();

        // in mode QUERY_PER_SUBCLASS with table-per-subclass below us, create sub-executors
        // for the base and all subclasses, then put them in a merged executor
        if (mode == JDBCFetchConfiguration.QUERY_PER_SUBCLASS && hasVerticalSubclasses(meta)) {
            List es = new ArrayList(4);
            addSubclassExecutors(meta, es);
            return new MergedExecutor((Executor[]) es.toArray(new Executor[es.size()]));
        }
        return super.newDataStoreExecutor(meta, subclasses);
    }

    /**
     * Create sub-executors for the given class and its vertical subclasses.
     *
     * @param meta the class to make an executor for
     * @param executors collects sub-executors
     */
    private void addSubclassExecutors(ClassMetaData meta,
        Collection executors) {
        // if no vertical subclasses, just use normal executor
        if (!hasVerticalSubclasses(meta)) {
            // A class with no vertical subclasses gets one executor that includes its subclasses,
            // which ends the recursion.
            executors.add(super.newDataStoreExecutor(meta, true));
            return;
        }

        // make sure not to make an executor for an intermediate abstract
        // class
        if (!((ClassMapping) meta).isVirtualMapping())
            executors.add(super.newDataStoreExecutor(meta, false));

        // recurse into all immediate subclasses
        ClassMetaData[] subs = meta.getPCSubclassMetaDatas();
        // Only subclasses whose direct superclass is meta are followed, so each class is reached
        // once, through its parent. For example, with B extending A and C extending B, A's list
        // may hold both B and C, but A follows only B, and B follows C.
        for (int i = 0; i < subs.length; i++)
            if (subs[i].getPCSuperclass() == meta.getDescribedType())
                addSubclassExecutors(subs[i], executors);
    }

    /**
     * Return whether the given class has vertical subclasses.
     */
    private static boolean hasVerticalSubclasses(ClassMetaData meta) {
        // True as soon as any subclass metadata is a VerticalClassMapping; an empty array gives
        // false.
        ClassMetaData[] subs = meta.getPCSubclassMetaDatas();
        for (int i = 0; i < subs.length; i++)
            if (subs[i] instanceof VerticalClassMapping)
                return true;
        return false;
    }

    /**
     * Specialization for JDBC query.
     */
    private static class JDBCCompilationKey
        extends CompilationKey {

        public int joinSyntax;
        public int verticalQueryMode;

        public int hashCode() {
            // Each field is mixed in by multiplying by 32 and adding: a super hash of 5,
            // joinSyntax 1 and mode 2 give (5*32+1)*32+2 = 5154.
            int val = super.hashCode();
            val = val * 32 + joinSyntax;
            val = val * 32 + verticalQueryMode;
            return val;
        }

        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (!super.equals(other))
                return false;

            // The cast assumes that, once super.equals has passed, other is also a
            // JDBCCompilationKey.
            JDBCCompilationKey key = (JDBCCompilationKey) other;
            return key.joinSyntax == joinSyntax
                && key.verticalQueryMode == verticalQueryMode;
        }
    }
}
