package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Collection (or map value) contains: joins the collection's table.
 */
class ContainsExpression
    implements JDBCExpression
{
    private final JDBCValue _val1;
    private final JDBCValue _val2;

    public ContainsExpression(JDBCValue val1, JDBCValue val2) {
        _val1 = val1;
        _val2 = val2;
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
        return true;
    }

    public boolean hasVariable(Variable var) {
        return _val1.hasVariable(var) || _val2.hasVariable(var);
    }
}
