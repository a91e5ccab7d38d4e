/*
 * Renders a not-equal comparison, choosing IS NOT forms when either side is flagged null and
 * otherwise comparing each column pair with <>.
 */
package kodo.jdbc.query;

import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

class NotEqualExpression
    extends CompareEqualExpression {

    public NotEqualExpression(JDBCValue val1, JDBCValue val2) {
        super(val1, val2);
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm,
        boolean val1Null, boolean val2Null) {
        // Both sides null: a comparison between two null values.
        if (val1Null && val2Null) {
            buf.appendValue(null).append(" IS NOT ").appendValue(null);
        } else if (val1Null) {
            // Only column 0 of the non-null side is tested when comparing against null directly;
            // otherwise the value writes its own not-null test.
            if (compareValueToNull()) {
                getValue2().appendTo(buf, 0, pm);
                buf.append(" IS NOT ").appendValue(null);
            } else getValue2().appendIsNotNull(buf, pm);
        } else if (!val2Null) {
            JDBCValue val1 = getValue1();
            JDBCValue val2 = getValue2();

            // the values differ if any of their columns differ
            int len = Math.max(val1.length(), val2.length());
            if (len > 1)
                buf.append("(");

            for (int i = 0; i < len; i++) {
                if (i > 0)
                    buf.append(" OR ");
                val1.appendTo(buf, i, pm);
                buf.append(" <> ");
                val2.appendTo(buf, i, pm);
            }

            if (len > 1)
                buf.append(")");
        } else {
            if (compareValueToNull()) {
                getValue1().appendTo(buf, 0, pm);
                buf.append(" IS NOT ").appendValue(null);
            } else getValue1().appendIsNotNull(buf, pm);
        }
    }
}
