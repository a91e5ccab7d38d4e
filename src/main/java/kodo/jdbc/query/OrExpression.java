package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Two expressions combined with OR; their joins are made outer joins, so a row
 * that one side does not reach still counts for the other.
 */
class OrExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp1;
    private final JDBCExpression _exp2;
    private Joins _joins = null;

    public OrExpression(JDBCExpression exp1, JDBCExpression exp2) {
        _exp1 = exp1;
        _exp2 = exp2;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        // Both sides are initialized with the same containsCounts map.
        _exp1.initialize(pm, select, containsCounts);
        _exp2.initialize(pm, select, containsCounts);
        // Joining with select.or rather than select.and gives the outer joins of the class note;
        // inner joins would drop rows only one side reaches.
        _joins = select.or(_exp1.getJoins(), _exp2.getJoins());
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // The shared writer from AndExpression writes both sides, joined by " OR ".
        AndExpression.append(buf, _exp1, " OR ", _exp2, pm, params, joins);
    }

    /**
     * Orderings are added on the outside of the filter, so none is here.
     */
    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        _exp1.clearParameters();
        _exp2.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    /**
     * True when either side holds a contains expression.
     */
    public boolean hasContainsExpression() {
        return _exp1.hasContainsExpression() || _exp2.hasContainsExpression();
    }

    public boolean hasVariable(Variable var) {
        return _exp1.hasVariable(var) || _exp2.hasVariable(var);
    }
}
