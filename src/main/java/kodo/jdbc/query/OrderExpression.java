/*
 * Wraps a filter expression with one ordering value. The filter SQL comes unchanged from the
 * wrapped expression, while appendOrdering fills the ordering slots from the back. In a chain of
 * these wrappers, the innermost ordering lands at the lowest index.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * An expression followed by one ordering; fills orders[idx] and passes idx - 1 on. The
 * ordering value is reached through outer joins, so ordering drops no candidate.
 */
class OrderExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp;
    private final JDBCValue _val;
    private final boolean _asc;
    private Joins _joins = null;

    public OrderExpression(JDBCExpression exp, JDBCValue val, boolean ascending) {
        _exp = exp;
        _val = val;
        _asc = ascending;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        _exp.initialize(pm, select, containsCounts);
        _val.initialize(pm, select, false);
        // Only the ordering value's joins are made outer; the filter's own joins keep their kind.
        _joins = select.and(_exp.getJoins(), select.outer(_val.getJoins()));
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        _exp.appendTo(buf, pm, params, joins);
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
        // calculateValue runs before appendTo so that any parameter in the ordering value has its
        // value. Nothing is compared here, so other is null.
        _val.calculateValue(pm, params, null);
        _val.appendTo(orders[idx], 0, pm);
        ascending[idx] = _asc;
        // For three nested orderings starting at idx 2, the slots fill 2, 1 and 0. The innermost
        // non-ordering expression receives -1, and its appendOrdering must write nothing.
        _exp.appendOrdering(orders, ascending, idx - 1, pm, params);
    }

    public void clearParameters() {
        _exp.clearParameters();
        _val.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public boolean hasContainsExpression() {
        return _exp.hasContainsExpression();
    }

    public boolean hasVariable(Variable var) {
        return _exp.hasVariable(var) || _val.hasVariable(var);
    }
}
