/*
 * Writes a relational comparison of two values, keeping CompareEqualExpression's value handling
 * and changing only the SQL written.
 */
package kodo.jdbc.query;

import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Comparison of two values with one of the operators " < ", " > ", " <= ", " >= ".
 */
class CompareExpression
    extends CompareEqualExpression
{
    private final String _op;

    public CompareExpression(JDBCValue val1, JDBCValue val2, String op) {
        super(val1, val2);
        _op = op;
    }

    /**
     * Only column index 0 of each value is written, and the null flags are not used.
     */
    protected void appendTo(SQLBuffer buf, KodoPersistenceManager pm,
        boolean val1Null, boolean val2Null) {
        getValue1().appendTo(buf, 0, pm);
        buf.append(_op);
        getValue2().appendTo(buf, 0, pm);
    }
}
