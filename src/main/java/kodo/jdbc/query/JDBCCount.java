package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.meta.JDOTypes;
import kodo.query.Count;
import kodo.runtime.KodoPersistenceManager;

/**
 * Count aggregate: COUNT(arg), or COUNT(*) without an argument.
 *
 * @see Count
 */
public class JDBCCount
    extends Count
    implements JDBCAggregateListener
{
    /**
     * Writes the count and returns type code LONG.
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping candidate,
        KodoPersistenceManager pm) {
        buf.append("COUNT(");
        // With no argument, COUNT(*) counts every row, including rows where a column is null.
        if (arg == null)
            buf.append("*");
        else
            arg.appendTo(buf, 0, pm);
        buf.append(")");
        // The result is LONG whatever the argument is.
        return JDOTypes.LONG;
    }
}
