/*
 * Field mapping with no table and no columns, and no-op writes and loads. It applies to fields of
 * a NoneClassMapping and to fields that are not persistently managed. Projection and null-test
 * requests throw, since there is no column to read or compare.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Field mapping that does not map to any schema items or persists its values.
 * Used for extra virtual fields in class mappings and non-persistent 
 * non-transactional fields.
 *
 * @nojavadoc
 */
public class NoneFieldMapping
    extends AbstractFieldMapping {

    public static final String TYPE = "none";

    public NoneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo returnInfo) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The superclass runs first; if map() then rejects the field, MappingInfoNotFoundException
        // signals that this mapping cannot be used for it.
        super.fromMappingInfo(info, adapt);
        if (!map())
            throw new MappingInfoNotFoundException();
    }

    public boolean map() {
        // True for every field of a NoneClassMapping, and for other fields whenever the management
        // code is not MANAGE_PERSISTENT.
        return getOwnerMapping() instanceof NoneClassMapping 
            || getManagement() != FieldMetaData.MANAGE_PERSISTENT;
    }

    public Table getTable() {
        return null;
    }

    public void refSchemaComponents() {
    }

    public void insert(KodoStateManager sm, RowManager rm) 
        throws SQLException {
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public Column[] getColumns() {
        return Mappings.EMPTY_COLUMNS;
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        return -1;
    }

    /**
     * Both load variants leave the field's state untouched, because nothing is stored to read
     * back.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
    }

    public Object loadProjection(JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // With no column to read, a projection cannot be built, so any projection request fails.
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw new FatalInternalException();
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        // IS NULL and IS NOT NULL cannot be expressed without a column, so both throw.
        throw new FatalInternalException();
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        throw new FatalInternalException();
    }
}
