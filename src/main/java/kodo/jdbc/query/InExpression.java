/*
 * Writes a test that a value lies in a constant collection. appendTo calculates the constant and
 * the value, takes the elements through getElements, which subclasses override to read map keys or
 * values, and writes either a single-column IN list or an OR of per-column equality groups. Joins
 * come only from the tested value, since the constant adds none.
 */
package kodo.jdbc.query;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Value in a constant collection, written as an SQL IN list (or, for values of several
 * columns, as alternatives of column comparisons). An empty collection matches nothing.
 */
class InExpression
    implements JDBCExpression
{
    private final JDBCValue _val;
    private final Constant _const;

    public InExpression(JDBCValue val, Constant constant) {
        _val = val;
        _const = constant;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        _val.initialize(pm, select, false);
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        _const.calculateValue(pm, params, null);
        _val.calculateValue(pm, params, null);
        Collection elems = getElements(_const.getValue());
        // A null collection, as well as an empty one, gives the always-false "1 <> 1", which also
        // avoids writing an empty IN list.
        if (elems == null || elems.isEmpty()) {
            buf.append("1 <> 1");
            return;
        }

        // Example: a one-column value with elements 1 and 2 writes "col IN (1, 2)"; a two-column
        // value writes "((c1 = a1 AND c2 = a2) OR (c1 = b1 AND c2 = b2))".
        int len = _val.length();
        if (len == 1) {
            _val.appendTo(buf, 0, pm);
            buf.append(" IN (");
        } else
            buf.append("(");
        Object val;
        int count = 0;
        for (Iterator itr = elems.iterator(); itr.hasNext(); count++) {
            // Each element is converted by the tested value; with several columns the converted
            // element must be an Object[] holding at least len entries, one per column.
            val = _val.getDataStoreValue(itr.next(), pm);
            if (count > 0)
                buf.append((len == 1) ? ", " : " OR ");
            if (len == 1) {
                buf.appendValue(val);
                continue;
            }
            buf.append("(");
            for (int i = 0; i < len; i++) {
                if (i > 0)
                    buf.append(" AND ");
                _val.appendTo(buf, i, pm);
                // A null converted element writes a null value for every column.
                buf.append(" = ").appendValue((val == null) ? null
                    : ((Object[]) val)[i]);
            }
            buf.append(")");
        }
        buf.append(")");
    }

    /**
     * The values to test against: the elements of the constant collection.
     */
    protected Collection getElements(Object val) {
        // The constant's value must be a Collection here, or the cast fails.
        return (Collection) val;
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        _val.clearParameters();
        _const.clearParameters();
    }

    public Joins getJoins() {
        return _val.getJoins();
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return _val.hasVariable(var);
    }
}
