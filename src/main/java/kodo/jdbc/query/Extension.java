/*
 * Wraps a filter listener over an optional target and an optional argument as a query value.
 * initialize prepares each value, joins the relation of any path, and combines both sets of joins
 * with select.and. appendTo lets the listener write the SQL and then appends those joins through
 * the stored select, so initialize must run first. select registers that SQL as a column with
 * outer joins, and load reads it back untyped.
 */
package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * Jdbc extension.
 *
 */
class Extension
    implements JDBCValue {
    /**
     * Writes the extension's SQL from the target, the argument and the candidate mapping.
     */
    private final JDBCFilterListener _listener;
    /**
     * Target and argument may each be null; every use checks for null.
     */
    private final JDBCValue _target;
    private final JDBCValue _arg;
    private final ClassMapping _candidate;
    /**
     * Set by initialize; appendTo needs it.
     */
    private Select _select = null;
    private Joins _joins = null;
    private ClassMetaData _meta = null;

    public Extension(JDBCFilterListener listener, JDBCValue target,
        JDBCValue arg, ClassMapping candidate) {
        _listener = listener;
        _target = target;
        _arg = arg;
        _candidate = candidate;
    }

    public ClassMetaData getMetaData() {
        return _meta;
    }

    public void setMetaData(ClassMetaData meta) {
        _meta = meta;
    }

    public boolean isVariable() {
        return false;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        boolean nullTest) {
        // A side that is null leaves its joins null when they are combined.
        Joins j1 = null, j2 = null;
        if (_target != null) {
            // Both values are initialized with nullTest false, whatever this method received.
            _target.initialize(pm, select, false);
            if (_target instanceof SQLPath)
                ((SQLPath) _target).joinRelation();
            j1 = _target.getJoins();
        }
        if (_arg != null) {
            _arg.initialize(pm, select, false);
            if (_arg instanceof SQLPath)
                ((SQLPath) _arg).joinRelation();
            j2 = _arg.getJoins();
        }
        _select = select;
        _joins = select.and(j1, j2);
    }

    public void castTo(Class cls) {
        // casts are ignored
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        // Both values are calculated with no other value as context.
        if (_target != null)
            _target.calculateValue(pm, params, null);
        if (_arg != null)
            _arg.calculateValue(pm, params, null);
    }

    public int length() {
        // One SQL expression, so an equality compares it at index 0 only.
        return 1;
    }

    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        _listener.where(sql, _target, _arg, _candidate, pm);
        // The combined joins go into the same buffer after the listener's SQL.
        _select.addJoins(sql, _joins);
    }

    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm) {
        // An extension is never empty, so the test is a predicate that is always false.
        sql.append("1 <> 1");
    }

    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm) {
        // The null tests wrap the full listener SQL together with its joins.
        appendTo(sql, 0, pm);
        sql.append(" IS ").appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer sql, KodoPersistenceManager pm) {
        appendTo(sql, 0, pm);
        sql.append(" IS NOT ").appendValue(null);
    }

    public void clearParameters() {
        if (_target != null)
            _target.clearParameters();
        if (_arg != null)
            _arg.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public Object getDataStoreValue(Object val, KodoPersistenceManager pm) {
        return val;
    }

    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        // Unlike Aggregate, this does not mark the select as aggregate or change its result set
        // type.
        SQLBuffer sql = new SQLBuffer(store.getConfiguration().
            getDBDictionaryInstance());
        appendTo(sql, 0, store.getPersistenceManager());
        Joins joins = sel.outer(getJoins());
        sel.select(sql, this, joins);
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // No type code is kept, so the column is always read untyped.
        return res.getObject(this, null);
    }

    public boolean hasVariable(Variable var) {
        // The variable counts as used when either non-null side refers to it.
        return (_target != null && _target.hasVariable(var))
            || (_arg != null && _arg.hasVariable(var));
    }
}
