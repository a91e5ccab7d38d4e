package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * An expression followed by one ordering; fills orders[idx] and passes idx - 1 on.
 */
class OrderExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp;
    private final JDBCValue _val;
    private final boolean _asc;

    public OrderExpression(JDBCExpression exp, JDBCValue val, boolean ascending) {
        _exp = exp;
        _val = val;
        _asc = ascending;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        throw new UnsupportedOperationException("#6");
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        throw new UnsupportedOperationException("#6");
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
        throw new UnsupportedOperationException("#6");
    }

    public void clearParameters() {
        throw new UnsupportedOperationException("#6");
    }

    public Joins getJoins() {
        throw new UnsupportedOperationException("#6");
    }

    public boolean hasContainsExpression() {
        return _exp.hasContainsExpression();
    }

    public boolean hasVariable(Variable var) {
        return _exp.hasVariable(var) || _val.hasVariable(var);
    }
}
