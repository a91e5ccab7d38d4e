package kodo.jdbc.runtime;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Writes the changes of a set of state managers to the database.
 */
public interface UpdateManager
{
    /**
     * Flush the given state managers' changes; return the exceptions collected on the way
     * (empty when all went well).
     */
    public Collection flush(Collection stateManagers, JDBCStoreManager store)
        throws SQLException;
}
