package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Value among the values of a constant map, written as an SQL IN list.
 */
class InValueExpression
    implements JDBCExpression
{
    private final JDBCValue _val;
    private final Constant _const;

    public InValueExpression(JDBCValue val, Constant constant) {
        _val = val;
        _const = constant;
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
        return false;
    }

    public boolean hasVariable(Variable var) {
        return _val.hasVariable(var);
    }
}
