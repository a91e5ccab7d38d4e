package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "startsWith": Tests that the target string starts with the argument.
 */
public class JDBCStartsWith
    implements JDBCFilterListener
{
    public String getTag() {
        return "startsWith";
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
