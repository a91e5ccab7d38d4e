/*
 * A class mapping with no table of its own: getTable returns null, the primary key column array is
 * empty and fields default to virtual field mappings. Version and class indicators come from the
 * persistent superclass mapping when there is one, and their setters ignore the argument. Both
 * load methods return false. The object-id, auto-increment, join, delete-action, insert, update
 * and delete methods each throw the exception built by invalid(). map() succeeds only when the
 * configured class mapping name is "horizontal".
 */
package kodo.jdbc.meta;

import java.sql.Connection;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Implements kodo mapping for {@link #TYPE horizontal} classes.
 * A horizontal class maps to no table of its own; its fields use virtual
 * mappings and data operations on it are invalid.
 */
public class HorizontalClassMapping extends AbstractClassMapping {

    private static final Localizer _loc = Localizer.forPackage
        (HorizontalClassMapping.class);

    /**
     * The name of this mapping style.
     */
    public static final String TYPE = "horizontal";

    public HorizontalClassMapping(ClassMetaData cmd) {
        super(cmd);
    }

    /**
     * Builds the exception without throwing it. Callers write "throw invalid()" so that each
     * method ends abruptly and needs no dummy return value.
     */
    private FatalUserException invalid() {
        return new FatalUserException(_loc.get("horizontal-operation",
            getDescribedType()));
    }

    public boolean isVirtualMapping() {
        return true;
    }

    public void resolve() {
        super.resolve();
    }

    /**
     * Replaces the default field mapping so that fields of this class get virtual mappings, in
     * line with the class having no table to hold their columns.
     */
    protected FieldMapping createDefaultFieldMapping(FieldMetaData fmd) {
        return new VirtualFieldMapping(fmd);
    }

    /**
     * Returns false to report that nothing was loaded, instead of throwing as the write operations
     * do.
     */
    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDOState state, JDBCFetchConfiguration fetch)
        throws SQLException, ClassNotFoundException {
        return false;
    }

    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return false;
    }

    /**
     * Gives null when there is no persistent superclass mapping. Otherwise the superclass
     * mapping's indicator is returned as is, so this class shares it.
     */
    public VersionIndicator getVersionIndicator() {
        return (getPCSuperclassMapping() == null) ? null
            : getPCSuperclassMapping().getVersionIndicator();
    }

    /**
     * The argument is discarded, so a later getVersionIndicator still returns the superclass
     * mapping's indicator, or null.
     */
    public void setVersionIndicator(VersionIndicator version) {
        // taken from the superclass mapping
    }

    public ClassIndicator getClassIndicator() {
        return (getPCSuperclassMapping() == null) ? null
            : getPCSuperclassMapping().getClassIndicator();
    }

    public void setClassIndicator(ClassIndicator cls) {
        // taken from the superclass mapping
    }

    public FieldMapping getEmbeddingMapping() {
        return null;
    }

    public JoinableMapping getJoinableMapping(Column col) {
        return null;
    }

    /**
     * Returns the shared empty column array rather than null, so callers can loop over the result
     * without a null check.
     */
    public Column[] getPrimaryKeyColumns() {
        return Mappings.EMPTY_COLUMNS;
    }

    public boolean isPrimaryKeyObjectId(boolean inherited) {
        return false;
    }

    public Object getObjectId(Result res, ForeignKey fk)
        throws SQLException {
        throw invalid();
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        Connection conn)
        throws SQLException {
        throw invalid();
    }

    public Object getDataStoreValue(Object front, Column[] cols) {
        throw invalid();
    }

    public void joinSuperclass(Joins joins) {
        throw invalid();
    }

    public int getRefDeleteAction() {
        throw invalid();
    }

    public boolean isRefDeleteActionDeferred() {
        throw invalid();
    }

    public boolean isAutoIncrement() {
        throw invalid();
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Calling equals on the constant means a null class mapping name gives false instead of a
     * NullPointerException.
     */
    public boolean map() {
        return TYPE.equals(getClassMappingName());
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        throw invalid();
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        throw invalid();
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        throw invalid();
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void toMappingInfo(MappingInfo info) {
        // nothing to add
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
    }

    public void reverseMap(SchemaGroup group, ReverseMappingTool rev) {
        // no schema info
    }

    public Table getTable() {
        return null;
    }

    public void refSchemaComponents() {
    }
}
