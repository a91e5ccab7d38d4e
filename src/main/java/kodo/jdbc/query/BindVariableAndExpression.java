package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * AND of a variable binding and an expression; the variable's joins scope the expression.
 */
class BindVariableAndExpression
    implements JDBCExpression
{
    private final BindVariableExpression _bind;
    private final JDBCExpression _exp;

    public BindVariableAndExpression(BindVariableExpression bind, JDBCExpression exp) {
        _bind = bind;
        _exp = exp;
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
        return _bind.hasVariable(var) || _exp.hasVariable(var);
    }
}
