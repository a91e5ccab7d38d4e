/*
 * Writes an SQL equality test between two values. A side that is a null constant becomes an IS
 * NULL test; otherwise each column index of the values is compared.
 */
package kodo.jdbc.query;

import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Equals expression.
 *
 */
class EqualExpression
    extends CompareEqualExpression {
    public EqualExpression(JDBCValue val1, JDBCValue val2) {
        super(val1, val2);
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm,
        boolean val1Null, boolean val2Null) {
        if (val1Null && val2Null) {
            // With both sides null, the result is NULL IS NULL.
            buf.appendValue(null).append(" IS ").appendValue(null);
            return;
        }

        if (val1Null) {
            // With compareValueToNull, the other value's SQL is written followed by IS NULL;
            // otherwise that value writes its own null test.
            if (compareValueToNull()) {
                getValue2().appendTo(buf, 0, pm);
                buf.append(" IS ").appendValue(null);
            } else {
                getValue2().appendIsNull(buf, pm);
            }
            return;
        }
        if (val2Null) {
            if (compareValueToNull()) {
                getValue1().appendTo(buf, 0, pm);
                buf.append(" IS ").appendValue(null);
            } else {
                getValue1().appendIsNull(buf, pm);
            }
            return;
        }

        JDBCValue val1 = getValue1();
        JDBCValue val2 = getValue2();
        // Example: lengths 2 and 1 give len 2, producing "v1[0] = v2[0] AND v1[1] = v2[1]", and
        // both values are asked for index 1.
        int len = Math.max(val1.length(), val2.length());
        for (int i = 0; i < len; i++) {
            if (i > 0)
                buf.append(" AND ");
            val1.appendTo(buf, i, pm);
            buf.append(" = ");
            val2.appendTo(buf, i, pm);
        }
    }
}
