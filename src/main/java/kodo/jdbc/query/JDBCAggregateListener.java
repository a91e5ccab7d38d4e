package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.AggregateListener;
import kodo.runtime.KodoPersistenceManager;

/**
 * Aggregate listener that writes its SQL.
 */
public interface JDBCAggregateListener
    extends AggregateListener
{
    /**
     * Write the aggregate applied to the argument (null for none) and return the metadata type
     * code of its result, or -1 to let the result choose.
     */
    public int select(SQLBuffer buf, JDBCValue arg, ClassMapping candidate,
        KodoPersistenceManager pm);
}
