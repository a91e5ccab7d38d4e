package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Two expressions combined with AND.
 */
class AndExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp1;
    private final JDBCExpression _exp2;

    public AndExpression(JDBCExpression exp1, JDBCExpression exp2) {
        _exp1 = exp1;
        _exp2 = exp2;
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
        return _exp1.hasContainsExpression() || _exp2.hasContainsExpression();
    }

    public boolean hasVariable(Variable var) {
        return _exp1.hasVariable(var) || _exp2.hasVariable(var);
    }
}
