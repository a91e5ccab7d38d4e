package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.sql.RowManager;
import kodo.runtime.KodoStateManager;

/**
 * A field mapping that can check, on update or delete, that its column
 * still holds the value loaded before, for the state-image version
 * indicator.
 */
public interface VersionableFieldMapping {

    /**
     * Add a condition that the column holds the given previous value.
     */
    public void where(KodoStateManager sm, RowManager rm, Object prevValue)
        throws SQLException;
}
