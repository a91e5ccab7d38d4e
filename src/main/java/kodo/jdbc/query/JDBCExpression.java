package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.Expression;
import kodo.runtime.KodoPersistenceManager;

/**
 * A query filter expression that can be written as SQL.
 */
public interface JDBCExpression
    extends Expression
{
    /**
     * Add the joins this expression needs to the given select; containsCounts numbers repeated
     * contains joins, or is null.
     */
    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts);

    /**
     * Write the expression's SQL condition.
     */
    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins);

    /**
     * Fill the orderings at idx and below, from the end.
     */
    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params);

    /**
     * Drop values worked out from the last parameters.
     */
    public void clearParameters();

    /**
     * The joins this expression needs, or null.
     */
    public Joins getJoins();

    /**
     * Whether the expression contains a contains expression.
     */
    public boolean hasContainsExpression();

    /**
     * Whether the expression uses the given variable.
     */
    public boolean hasVariable(Variable var);
}
