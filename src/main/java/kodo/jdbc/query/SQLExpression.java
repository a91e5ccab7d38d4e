/*
 * Implements the sqlExp extension, which inserts the argument's text into the WHERE clause as a
 * boolean condition. Asking it to evaluate in memory throws.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;

/**
 * Filter extension "sqlExp": A boolean SQL expression given as the argument text. It has no
 * in-memory form.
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
        // The parentheses keep an OR inside the text from binding to the AND operators around it.
        buf.append("(").append(SQLValue.getText(arg)).append(")");
    }

    public Object evaluate(Object target, Object arg) {
        // A query that uses sqlExp cannot run in memory; evaluate always throws, naming the tag.
        throw new UnsupportedOptionException(getTag());
    }
}
