package kodo.jdbc.meta;

import java.io.Serializable;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.runtime.KodoStateManager;

/**
 * Version indicator without a version column: the version is the image of
 * the loaded field values, and updates and deletes check the previous value
 * of each dirty field through {@link VersionableFieldMapping#where}.
 */
public class StateImageVersionIndicator
    extends VersionIndicator {

    /**
     * Mapping identifier.
     */
    public static final String TYPE = "state-image";

    public String getMappingType() {
        return TYPE;
    }

    /**
     * No schema component is needed.
     */
    public boolean map() {
        return true;
    }

    public void toMappingInfo(MappingInfo info) {
        // no attributes
    }

    public int compareVersion(Object v1, Object v2) {
        throw new UnsupportedOperationException("#7");
    }

    public boolean synchVersion(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        throw new UnsupportedOperationException("#7");
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, Result res)
        throws SQLException {
        throw new UnsupportedOperationException("#7");
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw new UnsupportedOperationException("#7");
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw new UnsupportedOperationException("#7");
    }

    public Serializable detachVersion(Object version) {
        throw new UnsupportedOperationException("#7");
    }

    public Object attachVersion(Serializable version) {
        throw new UnsupportedOperationException("#7");
    }
}
