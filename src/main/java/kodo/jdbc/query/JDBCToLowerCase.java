/*
 * Implements the toLowerCase extension, which takes no argument and yields a value rather than a
 * boolean test. It writes LOWER(target) in SQL and calls String.toLowerCase in memory.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "toLowerCase": The target string in lower case.
 */
public class JDBCToLowerCase
    implements JDBCFilterListener
{
    public String getTag() {
        return "toLowerCase";
    }

    public boolean expectsArgument() {
        return false;
    }

    public boolean expectsTarget() {
        return true;
    }

    public boolean isExpression() {
        return false;
    }

    public void where(SQLBuffer buf, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm) {
        buf.append("LOWER(");
        // Only column 0 of the target is wrapped in LOWER.
        target.appendTo(buf, 0, pm);
        buf.append(")");
    }

    public Object evaluate(Object target, Object arg) {
        // A null target stays null, as LOWER leaves SQL NULL unchanged.
        return (target == null) ? null : target.toString().toLowerCase();
    }
}
