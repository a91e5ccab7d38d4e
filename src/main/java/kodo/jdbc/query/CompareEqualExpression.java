/*
 * Base for comparisons between two values. initialize prepares both values and combines their
 * joins with select.and. appendTo calculates each value against the other, then flags each side
 * that is a Constant whose SQL value is null. It passes those flags to the subclass's appendTo and
 * finally adds the joins. initialize must run before appendTo, because _select is null until then.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Base class for expression that support a comparison
 * operator.
 *
 */
abstract class CompareEqualExpression
    implements JDBCExpression {
    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private Select _select = null;
    private Joins _joins = null;

    public CompareEqualExpression(JDBCValue val1, JDBCValue val2) {
        _val1 = val1;
        _val2 = val2;
    }

    public JDBCValue getValue1() {
        return _val1;
    }

    public JDBCValue getValue2() {
        return _val2;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        // Example: if _val2 is a Null and compareValueToNull is false, _val1 is initialized with
        // nullTest true.
        _val1.initialize(pm, select, !compareValueToNull() && _val2 instanceof Null);
        _val2.initialize(pm, select, !compareValueToNull() && _val1 instanceof Null);
        _select = select;
        _joins = select.and(_val1.getJoins(), _val2.getJoins());
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // Each value is calculated with the opposite value as its other argument.
        _val1.calculateValue(pm, params, _val2);
        _val2.calculateValue(pm, params, _val1);

        boolean val1Null = _val1 instanceof Constant
            && ((Constant) _val1).getSQLValue() == null;
        boolean val2Null = _val2 instanceof Constant
            && ((Constant) _val2).getSQLValue() == null;
        appendTo(buf, pm, val1Null, val2Null);
        // The stored joins are appended after the subclass has written the comparison.
        _select.addJoins(buf, _joins);
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending, int idx,
        KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        _val1.clearParameters();
        _val2.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return _val1.hasVariable(var) || _val2.hasVariable(var);
    }

    protected abstract void appendTo(SQLBuffer buf, KodoPersistenceManager pm,
        boolean val1Null, boolean val2Null);

    /**
     * Subclasses return true to compare a value's own SQL with IS NULL instead of calling its
     * appendIsNull; the default is false.
     */
    protected boolean compareValueToNull() {
        return false;
    }
}
