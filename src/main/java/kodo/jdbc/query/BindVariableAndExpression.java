package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * AND of a variable binding and an expression; the variable's joins scope the expression.
 * The binding adds no condition of its own, so the SQL is that of the expression.
 */
class BindVariableAndExpression
    implements JDBCExpression
{
    private final BindVariableExpression _bind;
    private final JDBCExpression _exp;
    private Joins _joins = null;

    public BindVariableAndExpression(BindVariableExpression bind, JDBCExpression exp) {
        _bind = bind;
        _exp = exp;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        _bind.initialize(pm, select, containsCounts);
        _exp.initialize(pm, select, containsCounts);
        // The binding writes no SQL, but its joins are kept here so the variable's tables are
        // still in the select.
        _joins = select.and(_bind.getJoins(), _exp.getJoins());
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // Only the expression is written; the binding contributes only its joins.
        _exp.appendTo(buf, pm, params, joins);
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        _bind.clearParameters();
        _exp.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    /**
     * The binding is a contains, so a negation must test it as a whole.
     */
    public boolean hasContainsExpression() {
        return true;
    }

    public boolean hasVariable(Variable var) {
        return _bind.hasVariable(var) || _exp.hasVariable(var);
    }
}
