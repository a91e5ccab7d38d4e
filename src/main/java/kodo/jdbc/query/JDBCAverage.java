package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.Avg;
import kodo.runtime.KodoPersistenceManager;

/**
 * Average aggregate: AVG(arg).
 *
 * @see Avg
 */
public class JDBCAverage
    extends Avg
    implements JDBCAggregateListener
{
    /**
     * Writes the average and returns the declared type code of the argument's field, or -1 when
     * the argument is not a field.
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping candidate,
        KodoPersistenceManager pm) {
        buf.append("AVG(");
        // Only the argument's first column is averaged.
        arg.appendTo(buf, 0, pm);
        buf.append(")");
        // A type code is returned only for a path with a field mapping; otherwise -1 lets the
        // result choose.
        if (arg instanceof SQLPath) {
            FieldMapping field = ((SQLPath) arg).getFieldMapping();
            if (field != null)
                return field.getDeclaredTypeCode();
        }
        return -1;
    }
}
