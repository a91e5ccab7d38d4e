/*
 * Implements the wildcardMatch extension. In SQL, Likes turns the '*' and '?' wildcards into
 * LIKE's '%' and '_'; in memory, the pattern is turned into a regular expression for
 * String.matches.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "wildcardMatch": Tests that the target string matches the argument pattern, with ? and * wildcards.
 */
public class JDBCWildcardMatch
    implements JDBCFilterListener
{
    public String getTag() {
        return "wildcardMatch";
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
        // A constant "a*b?" becomes the pattern 'a%b_'. A non-constant argument makes Likes throw
        // a UserException, because only TEXT mode may build the pattern with CONCAT.
        Likes.appendLike(buf, target, arg, "", "", Likes.WILDCARD, pm);
    }

    public Object evaluate(Object target, Object arg) {
        // wildcardToRegex escapes every character that is not a letter or digit, so "a.b*" becomes
        // "a\.b.*" and the dot matches only itself.
        return Boolean.valueOf(target != null && arg != null
            && target.toString().matches(Likes.wildcardToRegex
            (arg.toString())));
    }
}
