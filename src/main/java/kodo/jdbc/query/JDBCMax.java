/*
 * Writes MAX over the argument into the SQL buffer and reports the result type: the field's
 * declared type code when the argument is a field path with a mapping, otherwise -1.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.Max;
import kodo.runtime.KodoPersistenceManager;

/**
 * Maximum aggregate listener.
 *
 * @see Max
 */
class JDBCMax extends Max 
    implements JDBCAggregateListener {

    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping type, 
        KodoPersistenceManager pm) {
        buf.append("MAX(");
        arg.appendTo(buf, 0, pm);
        buf.append(")");

        if (arg instanceof SQLPath)
        {
            FieldMapping field = ((SQLPath)arg).getFieldMapping();
            if (field != null)
                return field.getDeclaredTypeCode();
        }
        return -1;
    }
}
