package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "stringContains": Tests that the target string contains the argument.
 */
public class JDBCStringContains
    implements JDBCFilterListener
{
    public String getTag() {
        return "stringContains";
    }

    public boolean expectsArgument() {
        return true;
    }

    public boolean expectsTarget() {
        return true;
    }

    public boolean isExpression() {
        return true;
    }

    public void where(SQLBuffer buf, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm) {
        throw new UnsupportedOperationException("#6");
    }
}
