/*
 * Represents binary arithmetic on two query values as one single-column SQL value. initialize adds
 * each operand's joins to the select and ANDs them together. calculateValue and clearParameters
 * pass straight through to both operands. appendTo writes the operator between the first columns
 * of the two operands. The value can be selected as a projection through outer joins and read back
 * as whatever object the result holds for it.
 */
package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * Arithmetic on two values; the operator ", " means MOD(a, b).
 */
class MathValue
    implements JDBCValue
{
    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private final String _op;
    private ClassMetaData _meta = null;
    /**
     * Stays null until initialize runs, and select passes it to outer, so initialize must come
     * first.
     */
    private Joins _joins = null;

    public MathValue(JDBCValue val1, JDBCValue val2, String op) {
        _val1 = val1;
        _val2 = val2;
        _op = op;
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
        // Both operands are initialized with nullTest false, because the arithmetic needs their
        // columns even when the result is only tested for null.
        _val1.initialize(pm, select, false);
        _val2.initialize(pm, select, false);
        _joins = select.and(_val1.getJoins(), _val2.getJoins());
    }

    /**
     * Casts leave the value as it is.
     */
    public void castTo(Class cls) {
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        // Each operand is given the other as the value it is compared with.
        _val1.calculateValue(pm, params, _val2);
        _val2.calculateValue(pm, params, _val1);
    }

    public void clearParameters() {
        _val1.clearParameters();
        _val2.clearParameters();
    }

    public int length() {
        return 1;
    }

    /**
     * Write "(a op b)", or "MOD(a, b)" for the operator ", ".
     */
    public void appendTo(SQLBuffer sql, int index, KodoPersistenceManager pm) {
        // For the operator " + " this writes "(a + b)". For ", " it writes "MOD(a, b)", because
        // the operator text itself becomes the argument separator.
        sql.append((", ".equals(_op)) ? "MOD(" : "(");
        _val1.appendTo(sql, 0, pm);
        sql.append(_op);
        _val2.appendTo(sql, 0, pm);
        sql.append(")");
    }

    /**
     * An always-false predicate: a computed value is never an empty collection.
     */
    public void appendIsEmpty(SQLBuffer sql, KodoPersistenceManager pm) {
        sql.append("1 <> 1");
    }

    public void appendIsNull(SQLBuffer sql, KodoPersistenceManager pm) {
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
        appendTo(sql, 0, store.getPersistenceManager());
        // The expression is written into a fresh buffer for the configured dictionary and selected
        // with this value as its key. load then passes that same key to getObject.
        sel.select(sql, this, sel.outer(_joins));
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        return res.getObject(this, null);
    }

    public boolean hasVariable(Variable var) {
        return _val1.hasVariable(var) || _val2.hasVariable(var);
    }

}
