package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.FilterListener;
import kodo.runtime.KodoPersistenceManager;

/**
 * Filter listener that writes its SQL.
 */
public interface JDBCFilterListener
    extends FilterListener
{
    /**
     * Write the SQL for the extension applied to the target with the argument; either may be
     * null.
     */
    public void where(SQLBuffer buf, JDBCValue target, JDBCValue arg,
        ClassMapping candidate, KodoPersistenceManager pm);
}
