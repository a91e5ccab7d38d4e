package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "sqlVal": An SQL value given as the argument text.
 */
public class SQLValue
    implements JDBCFilterListener
{
    public String getTag() {
        return "sqlVal";
    }

    public boolean expectsArgument() {
        return true;
    }

    public boolean expectsTarget() {
        return false;
    }

    public boolean isExpression() {
        return false;
    }

    public void where(SQLBuffer buf, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }
}
