/*
 * Stands in for a field that has no columns of its own: it has no table and an empty column array,
 * and toMappingInfo and refSchemaComponents do nothing. Every insert, update, delete, select,
 * load, projection and null-test call throws a FatalUserException naming the field and its owner's
 * type. map accepts the field only when its non-virtual owner reports a virtual mapping, and
 * fromMappingInfo turns a refusal into a MappingInfoNotFoundException.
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
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Field mapping implementation representing a field that does not
 * directly map to database column(s), for example a field in a virtual base
 * class.
 *
 */
public class VirtualFieldMapping
    extends AbstractFieldMapping {

    /**
     * Messages come from the bundle of MappingRepository's package.
     */
    private static final Localizer _loc =
        Localizer.forPackage(MappingRepository.class);

    public static final String TYPE = "virtual";

    public VirtualFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    private FatalUserException invalid() {
        // Builds the error without throwing it; each caller throws what it returns.
        return new FatalUserException(_loc.get("virtual-field", getName(),
                getOwnerMapping().getDescribedType()));
    }

    //////////
    // Mapping Meta Data //
    //////////

    public void toMappingInfo(MappingInfo info) {
        // not needed
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        // The superclass processes the info first, and then the mapping fails if map declines it.
        if (!map())
            throw new MappingInfoNotFoundException();
    }

    public boolean map() {
        // only map if the owning non-virtual mapping is itself virtual
        return getNonVirtualOwner().isVirtualMapping();
    }

    /////////////////////
    // Structural Info //
    /////////////////////
    
    public Table getTable() {
        // Callers receive null, since the field has no table.
        return null;
    }

    public void refSchemaComponents() {
        // nothing to do
    }

    //////////////////////
    // SQL Construction //
    //////////////////////

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    ////////////////
    // Loading SQL //
    ////////////////

    public Column[] getColumns() {
        // Empty array, so callers that walk columns find none to read or write.
        return Mappings.EMPTY_COLUMNS;
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        throw invalid();
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw invalid();
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        throw invalid();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw invalid();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw invalid();
    }

    /////////////////
    // Query SQL //
    /////////////////

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        throw invalid();
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        throw invalid();
    }
}
