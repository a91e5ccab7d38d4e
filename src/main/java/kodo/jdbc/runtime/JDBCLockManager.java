package kodo.jdbc.runtime;

import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;
import kodo.runtime.LockManager;

/**
 * Extension to {@link LockManager} that allows for optimized
 * loading and locking of objects.
 *
 */
public interface JDBCLockManager
    extends LockManager
{

    /**
     * Prepare the given select for update locking.
     */
    public boolean selectForUpdate(Select select, int eagerMode,
		    		   JDBCFetchConfiguration fetch);

    /**
     * Notification that the given instance was loaded for update.
     */
    public void loadedForUpdate(KodoStateManager sm);
}
