package kodo.jdbc.query;

import java.util.Collection;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * Count aggregate: COUNT(arg), or COUNT(*) without an argument.
 */
public class JDBCCount
    implements JDBCAggregateListener
{
    public String getTag() {
        return "count";
    }

    public boolean expectsArgument() {
        return true;
    }

    /**
     * Writes the count and returns type code 6 (long).
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping candidate,
        KodoPersistenceManager pm) {
        buf.append("COUNT(");
        if (arg == null)
            buf.append("*");
        else
            arg.appendTo(buf, 0, pm);
        buf.append(")");
        return 6;
    }

    /**
     * The number of values, as a Long.
     */
    public Object evaluate(Collection args) {
        return new Long(args.size());
    }
}
