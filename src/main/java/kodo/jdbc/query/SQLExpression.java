package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "sqlExp": A boolean SQL expression given as the argument text.
 */
public class SQLExpression
    implements JDBCFilterListener
{
    public String getTag() {
        return "sqlExp";
    }

    public boolean expectsArgument() {
        return true;
    }

    public boolean expectsTarget() {
        return false;
    }

    public boolean isExpression() {
        return true;
    }

    public void where(SQLBuffer buf, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }
}
