/*
 * Provides the endsWith filter extension in two forms: where writes an SQL LIKE test through
 * Likes, and evaluate performs the same check in memory.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "endsWith": Tests that the target string ends with the argument.
 */
public class JDBCEndsWith
    implements JDBCFilterListener
{
    public String getTag() {
        return "endsWith";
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
        Likes.appendLike(buf, target, arg, "%", "", Likes.TEXT, pm);
    }

    public Object evaluate(Object target, Object arg) {
        // A null target or argument gives false; otherwise both are compared as strings, so
        // "report.txt" with ".txt" gives true.
        return Boolean.valueOf(target != null && arg != null
            && target.toString().endsWith(arg.toString()));
    }
}
