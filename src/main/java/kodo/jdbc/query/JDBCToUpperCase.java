/*
 * Implements the toUpperCase extension, which takes no argument and yields a value rather than a
 * boolean test. It writes UPPER(target) in SQL and calls String.toUpperCase in memory.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter extension "toUpperCase": The target string in upper case.
 */
public class JDBCToUpperCase
    implements JDBCFilterListener
{
    public String getTag() {
        return "toUpperCase";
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
        buf.append("UPPER(");
        // Only column 0 of the target is wrapped in UPPER.
        target.appendTo(buf, 0, pm);
        buf.append(")");
    }

    public Object evaluate(Object target, Object arg) {
        // A null target stays null, as UPPER leaves SQL NULL unchanged.
        return (target == null) ? null : target.toString().toUpperCase();
    }
}
