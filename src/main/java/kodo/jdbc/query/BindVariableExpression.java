/*
 * Binds a query variable to a path. The constructor gives the variable its SQL path, calling
 * getKey on the path first when key is true. In the WHERE clause the binding adds only "1 = 1",
 * and initialization, joins and clearing are delegated to the variable.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

class BindVariableExpression
    extends EmptyExpression {
    private final Variable _var;

    public BindVariableExpression(Variable var, SQLPath val, boolean key) {
        // The value returned by getKey is discarded.
        if (key)
            val.getKey();
        var.setSQLPath(val);
        _var = var;
    }

    public Variable getVariable() {
        return _var;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        _var.initialize(pm, select, false);
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // A predicate that is always true, so the binding does not restrict the rows.
        buf.append("1 = 1");
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending, int idx,
        KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
        _var.clearParameters();
    }

    public Joins getJoins() {
        return _var.getJoins();
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return _var == var;
    }
}
