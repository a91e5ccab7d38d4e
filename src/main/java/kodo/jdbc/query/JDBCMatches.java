package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "matches": Tests that the target string matches the argument regular expression.
 * In SQL the expression may only use ".", ".*" and backslash escapes.
 */
public class JDBCMatches
    implements JDBCFilterListener
{
    public String getTag() {
        return "matches";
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
        // There is no prefix or suffix, so the whole pattern comes from the regular expression.
        Likes.appendLike(buf, target, arg, "", "", Likes.REGEX, pm);
    }

    public Object evaluate(Object target, Object arg) {
        // String.matches must match the whole target, as the SQL pattern does. A null on either
        // side gives false.
        return Boolean.valueOf(target != null && arg != null
            && target.toString().matches(arg.toString()));
    }
}
