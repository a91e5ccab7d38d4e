/*
 * Combines two filter expressions with SQL AND. initialize lets both sides add their joins and
 * merges them through select.and, and appendTo writes each side into its own buffer before joining
 * them. The static append helper takes the operator as a parameter, and it drops a side whose SQL
 * comes out empty so that no operator is left hanging.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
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
    private Joins _joins = null;

    public AndExpression(JDBCExpression exp1, JDBCExpression exp2) {
        _exp1 = exp1;
        _exp2 = exp2;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        _exp1.initialize(pm, select, containsCounts);
        _exp2.initialize(pm, select, containsCounts);
        // Runs after both initialize calls, since it merges the joins they set up; getJoins
        // returns this merged result.
        _joins = select.and(_exp1.getJoins(), _exp2.getJoins());
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        append(buf, _exp1, " AND ", _exp2, pm, params, joins);
    }

    /**
     * Write "(exp1) op (exp2)"; a side that writes nothing is left out.
     */
    static void append(SQLBuffer buf, JDBCExpression exp1, String op,
        JDBCExpression exp2, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // Each side writes into a fresh buffer first, so its length can be checked before any
        // parenthesis or operator reaches buf.
        SQLBuffer sql1 = newBuffer(pm);
        SQLBuffer sql2 = newBuffer(pm);
        exp1.appendTo(sql1, pm, params, joins);
        exp2.appendTo(sql2, pm, params, joins);
        // Example: if exp1 writes nothing and exp2 writes "x = 1", buf gets just "x = 1"; with
        // both non-empty it gets "(a = 1) AND (x = 1)"; with both empty it gets nothing.
        if (sql1.getSQL().length() == 0)
            buf.append(sql2);
        else if (sql2.getSQL().length() == 0)
            buf.append(sql1);
        else
            buf.append("(").append(sql1).append(")").append(op).append("(").
                append(sql2).append(")");
    }

    static SQLBuffer newBuffer(KodoPersistenceManager pm) {
        // The cast requires the persistence manager's configuration to be a JDBCConfiguration,
        // whose dictionary formats the buffer's SQL.
        return new SQLBuffer(((JDBCConfiguration) pm.getConfiguration()).
            getDBDictionaryInstance());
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

    public boolean hasContainsExpression() {
        return _exp1.hasContainsExpression() || _exp2.hasContainsExpression();
    }

    public boolean hasVariable(Variable var) {
        return _exp1.hasVariable(var) || _exp2.hasVariable(var);
    }
}
