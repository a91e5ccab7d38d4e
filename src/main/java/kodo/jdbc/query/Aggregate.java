/*
 * Wraps an aggregate over an optional argument value so it can be used as a query value.
 * initialize prepares the argument and keeps its joins. appendTo asks the listener to write the
 * aggregate SQL and stores the result type code it returns, which a prior castTo can replace. load
 * reads the column with that code, so appendTo must run first; select calls appendTo itself before
 * registering the column.
 */
package kodo.jdbc.query;

import java.sql.ResultSet;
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
import kodo.meta.JDOMetaDataGenerator;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManager;

/**
 * Jdbc aggregate.
 *
 */
class Aggregate
    implements JDBCValue
{
    /**
     * Writes the aggregate's SQL and returns the type code of its result.
     */
    private final JDBCAggregateListener _listener;
    /**
     * May be null; every use of it checks for null first.
     */
    private final JDBCValue _arg;
    private final ClassMapping _candidate;
    /**
     * Stays null until initialize runs with a non-null argument.
     */
    private Joins _joins = null;
    private ClassMetaData _meta = null;
    /**
     * -1 means no type code is known yet, and load then reads the column untyped.
     */
    private int _type = -1;
    /**
     * Recorded by castTo and applied only on the next appendTo call.
     */
    private Class _cast = null;

    public Aggregate(JDBCAggregateListener listener, JDBCValue arg,
        ClassMapping candidate) {
        _listener = listener;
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
        if (_arg != null) {
            // The nullTest flag of this method is ignored; the argument is always initialized with
            // false.
            _arg.initialize(pm, select, false);
            // A path argument has its relation joined before its joins are captured.
            if (_arg instanceof SQLPath)
                ((SQLPath) _arg).joinRelation();
            _joins = _arg.getJoins();
        }
    }

    public void castTo(Class cls) {
        _cast = cls;
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        // The argument is calculated with no other value as context.
        if (_arg != null)
            _arg.calculateValue(pm, params, null);
    }

    public void clearParameters() {
        if (_arg != null)
            _arg.clearParameters();
    }

    /**
     * One SQL expression, so EqualExpression's loop compares it at index 0 only.
     */
    public int length() {
        return 1;
    }

    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        // Overwrites _type on every call, so the last append decides the type load uses.
        _type = _listener.select(sql, _arg, _candidate, pm);

        // check to see if the user wants us to cast the aggregate result value
        if (_cast != null) {
            int castType = JDOMetaDataGenerator.getTypeCode(_cast);
            // A cast whose type code is OBJECT keeps the type the listener returned; any other code
            // replaces it.
            if (castType != JDOTypes.OBJECT)
                _type = castType;
        }
    }

    /**
     * An aggregate is never empty, so the test is a predicate that is always false.
     */
    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm) {
        sql.append("1 <> 1");
    }

    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm) {
        // Reuses appendTo, which also refreshes _type.
        appendTo(sql, 0, pm);
        sql.append(" IS ").appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer sql, KodoPersistenceManager pm) {
        appendTo(sql, 0, pm);
        sql.append(" IS NOT ").appendValue(null);
    }

    public Joins getJoins() {
        return _joins;
    }

    public Object getDataStoreValue(Object val, KodoPersistenceManager pm) {
        return val;
    }

    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        SQLBuffer sql = new SQLBuffer(store.getConfiguration().
            getDBDictionaryInstance());
        // Building the SQL here sets _type before load is called.
        appendTo(sql, 0, store.getPersistenceManager());
        Joins joins = sel.outer(getJoins());
        sel.select(sql, this, joins);
        // The select is marked as an aggregate and read forward-only.
        sel.setAggregate(true);
        sel.setResultSetType(ResultSet.TYPE_FORWARD_ONLY);
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Example: if no appendTo has run, _type is -1 and the untyped getObject is used.
        if (_type == -1)
            return res.getObject(this, null);
        else
            return res.getObject(this, _type, null);
    }

    public boolean hasVariable(Variable var) {
        return _arg != null && _arg.hasVariable(var);
    }
}
