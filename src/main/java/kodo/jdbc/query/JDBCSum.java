package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.meta.JDOTypes;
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
                    // These type codes return LONG, giving SUM a wider result type than the field's
                    // own.
                    case JDOTypes.BYTE:
                    case JDOTypes.INT:
                    case JDOTypes.SHORT:
                    case JDOTypes.BYTE_OBJ:
                    case JDOTypes.SHORT_OBJ:
                    case JDOTypes.INT_OBJ:
                        return JDOTypes.LONG;
                }
                return field.getDeclaredTypeCode();
            }
        }
        // Not a field: the fixed type code NUMBER is returned, not -1 as in MIN and MAX.
        return JDOTypes.NUMBER;
    }
}
