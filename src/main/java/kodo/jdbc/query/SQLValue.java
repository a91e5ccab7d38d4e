package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

/**
 * Filter extension "sqlVal": An SQL value given as the argument text. It has no in-memory
 * form.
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
        // The argument text goes into the SQL as it stands, with no quoting or parameter binding,
        // so it must already be a valid SQL fragment.
        buf.append(getText(arg));
    }

    public Object evaluate(Object target, Object arg) {
        throw new UnsupportedOptionException(getTag());
    }

    /**
     * The text of a constant argument, as given.
     */
    static String getText(JDBCValue arg) {
        // Only a constant argument has text. Any other kind of argument is rejected with a user
        // exception that names it.
        if (!(arg instanceof Constant))
            throw new UserException(String.valueOf(arg));
        return String.valueOf(((Constant) arg).getValue());
    }
}
