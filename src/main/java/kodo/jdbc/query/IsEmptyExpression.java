/*
 * Tests one value for emptiness. initialize prepares the value as a null test and stores the
 * select. appendTo calculates the value, lets it write its own empty test, and then adds its
 * joins, so initialize must run first.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Is-empty expression.
 *
 */
class IsEmptyExpression
    implements JDBCExpression {
    private final JDBCValue _val;
    private Select _select = null;

    public IsEmptyExpression(JDBCValue val) {
        _val = val;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        // nullTest is true because this expression only tests the value.
        _val.initialize(pm, select, true);
        _select = select;
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // The value is calculated with no other value as context.
        _val.calculateValue(pm, params, null);
        _val.appendIsEmpty(buf, pm);
        // Uses the select stored by initialize; the joins follow the empty test.
        _select.addJoins(buf, _val.getJoins());
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending, int idx,
        KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        _val.clearParameters();
    }

    public Joins getJoins() {
        return _val.getJoins();
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return _val.hasVariable(var);
    }
}
