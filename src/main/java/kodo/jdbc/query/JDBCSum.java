package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.Sum;
import kodo.runtime.KodoPersistenceManager;

/**
 * Sum aggregate listener.
 *
 * @see Sum
 */
class JDBCSum
    extends Sum
    implements JDBCAggregateListener
{
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping type,
        KodoPersistenceManager pm) {
        buf.append("SUM(");
        arg.appendTo(buf, 0, pm);
        buf.append(")");

        // return the metadata type of the argument
        if (arg instanceof SQLPath)
        {
            FieldMapping field = ((SQLPath)arg).getFieldMapping();
            if (field != null)
            {
                // map these type codes to a widened type
                switch (field.getDeclaredTypeCode())
                {
                    // These type codes return 6, giving SUM a wider result type than the field's
                    // own.
                    case 1:
                    case 5:
                    case 8:
                    case 17:
                    case 23:
                    case 21:
                        return 6;
                }
                return field.getDeclaredTypeCode();
            }
        }
        // Not a field: the fixed type code 7 is returned, not -1 as in MIN and MAX.
        return 7;
    }
}
