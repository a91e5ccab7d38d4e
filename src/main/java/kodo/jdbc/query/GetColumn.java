package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;

/**
 * Filter extension "getColumn": The column named by the argument, in the table of the target.
 * It has no in-memory form.
 */
public class GetColumn
    implements JDBCFilterListener
{
    public String getTag() {
        return "getColumn";
    }

    public boolean expectsArgument() {
        return true;
    }

    public boolean expectsTarget() {
        return true;
    }

    public boolean isExpression() {
        return false;
    }

    /**
     * The target must be a path. The argument's text is used as the column name as it stands.
     */
    public void where(SQLBuffer buf, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm) {
        ((SQLPath) target).appendColumn(buf, SQLValue.getText(arg));
    }

    public Object evaluate(Object target, Object arg) {
        // This extension exists only in SQL, so evaluating it in memory always throws.
        throw new UnsupportedOptionException(getTag());
    }
}
