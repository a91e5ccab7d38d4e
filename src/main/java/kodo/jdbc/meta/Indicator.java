package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Common behavior for class and version indicator mappings.
 */
public abstract class Indicator implements Mapping {

    /**
     * Must be set before getMappingRepository, getTable or getDBDictionary, which dereference it
     * without a null check.
     */
    private ClassMapping _owner = null;

    public MappingRepository getMappingRepository() {
        return _owner.getMappingRepository();
    }

    public ClassMapping getOwnerMapping() {
        return _owner;
    }

    /**
     * Set the class mapping that owns this indicator.
     */
    public void setOwnerMapping(ClassMapping owner) {
        _owner = owner;
    }

    /**
     * Indicators add nothing to a select by default; subclasses that read a column override this.
     */
    public boolean select(Select sel) {
        return false;
    }

    /**
     * Only validates attributes; with none added by addMappingInfoAttributes, any attribute
     * present in the info is checked against an empty set.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        Mappings.validateMappingInfoAttributes(this, info);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        // no attributes to add
    }

    public Table getTable() {
        return _owner.getTable();
    }

    public void refSchemaComponents() {
        // nothing to do
    }

    public void reverseMap(SchemaGroup group, ReverseMappingTool tool) {
        // nothing to do
    }

    /**
     * Default data operations write nothing and report no custom handling; subclasses storing a
     * value override them.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // nothing to do
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // nothing to do
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // nothing to do
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        // nothing to do
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        // nothing to do
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        // nothing to do
    }

    /**
     * Return the {@link DBDictionary} for the owning {@link ClassMapping}'s
     * repository.
     */
    protected DBDictionary getDBDictionary() {
        return getOwnerMapping().getDBDictionary();
    }

    public abstract boolean map();

    public abstract void toMappingInfo(MappingInfo info);

    public abstract String getMappingType();
}
