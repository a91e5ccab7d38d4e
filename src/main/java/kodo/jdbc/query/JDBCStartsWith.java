/*
 * Implements the startsWith filter extension in two ways: as an SQL LIKE test that uses the
 * argument as a prefix, and in memory through String.startsWith.
 */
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
        // An empty prefix and a '%' suffix turn a constant "ab" into the pattern 'ab%'. A
        // non-constant argument is written instead as CONCAT(arg, '%').
        Likes.appendLike(buf, target, arg, "", "%", Likes.TEXT, pm);
    }

    public Object evaluate(Object target, Object arg) {
        // A null target or a null argument yields false instead of throwing.
        return Boolean.valueOf(target != null && arg != null
            && target.toString().startsWith(arg.toString()));
    }
}
