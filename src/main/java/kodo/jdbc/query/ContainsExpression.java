/*
 * Writes a contains test between a collection path and a value. initialize may give the path its
 * own join variable and then lets both values add their joins. appendTo first calculates the two
 * values against each other, then writes either an IS NULL test or one equality per column.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Collection (or map value) contains: joins the collection's table and compares its element
 * columns with the value (the path makes the select distinct). With several contains
 * expressions in a query, each joins the collection's table under its own alias.
 */
class ContainsExpression
    implements JDBCExpression
{
    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private Joins _joins = null;

    public ContainsExpression(JDBCValue val1, JDBCValue val2) {
        _val1 = val1;
        _val2 = val2;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        // Example: with two entries already in containsCounts, the path gets the join variable
        // "contains2" and is then recorded, so the next contains sees a size of 3.
        if (containsCounts != null && _val1 instanceof SQLPath) {
            ((SQLPath) _val1).setJoinVariable("contains" + containsCounts.size());
            containsCounts.put(this, _val1);
        }
        _val1.initialize(pm, select, false);
        _val2.initialize(pm, select, false);
        _joins = select.and(_val1.getJoins(), _val2.getJoins());
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // Each value is calculated against the other, so a constant takes the datastore form of
        // the path it is compared with.
        _val1.calculateValue(pm, params, _val2);
        _val2.calculateValue(pm, params, _val1);
        // A constant whose datastore value is null becomes an IS NULL test on the first column of
        // val1 instead of equalities.
        if (_val2 instanceof Constant && ((Constant) _val2).getSQLValue() == null) {
            _val1.appendTo(buf, 0, pm);
            buf.append(" IS ").appendValue(null);
            return;
        }
        // The value with more columns sets the count; for two columns the result is "c1 = v1 AND
        // c2 = v2".
        int len = Math.max(_val1.length(), _val2.length());
        for (int i = 0; i < len; i++) {
            if (i > 0)
                buf.append(" AND ");
            _val1.appendTo(buf, i, pm);
            buf.append(" = ");
            _val2.appendTo(buf, i, pm);
        }
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        _val1.clearParameters();
        _val2.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public boolean hasContainsExpression() {
        return true;
    }

    public boolean hasVariable(Variable var) {
        return _val1.hasVariable(var) || _val2.hasVariable(var);
    }
}
