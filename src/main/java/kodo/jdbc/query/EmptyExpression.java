/*
 * Expression that contributes nothing. Every method either does nothing or returns null or false,
 * so it adds no SQL, ordering or joins and refers to no variable. BindVariableExpression extends
 * it and overrides only what it needs.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Expression that appends no SQL.
 *
 */
class EmptyExpression
    implements JDBCExpression {
    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending, int idx,
        KodoPersistenceManager pm, Map params) {
    }

    public void clearParameters() {
    }

    public Joins getJoins() {
        return null;
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return false;
    }
}
