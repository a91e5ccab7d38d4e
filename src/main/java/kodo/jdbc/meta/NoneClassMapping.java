/*
 * Class mapping that maps to no table, no columns and no indicators, and whose insert, update and
 * delete do nothing. It is chosen only when the configured class mapping name is "none", and its
 * fields default to NoneFieldMapping.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Class mapping that does not map to any schema items or persists its 
 * values. Used as a placeholder for non-persistent, non-transactional
 * instances.
 *
 * @nojavadoc
 */
public class NoneClassMapping
    extends AbstractClassMapping {

    public static final String TYPE = "none";

    public NoneClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
    }

    public boolean map() {
        // Accepted only when the class mapping name is exactly "none".
        return TYPE.equals(getClassMappingName());
    }

    public Table getTable() {
        return null;
    }

    public boolean isVirtualMapping() {
    	return true;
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

    public VersionIndicator getVersionIndicator() {
        return null;
    }

    public void setVersionIndicator(VersionIndicator vi) {
        // Null is accepted, but any indicator throws, which keeps the getter's null result
        // consistent.
        if (vi != null)
            throw new FatalInternalException();
    }
    
    public ClassIndicator getClassIndicator () {
        return null;
    }
    public void setClassIndicator(ClassIndicator ci) {
        if (ci != null)
            throw new FatalInternalException();
    }

    public Column[] getPrimaryKeyColumns() {
        // Returns the shared empty array rather than null, so callers can loop without a null
        // check.
        return Mappings.EMPTY_COLUMNS;
    }

    public boolean isPrimaryKeyObjectId(boolean forUpdate) {
        return false;
    }

    public void joinSuperclass(Joins joins) {
    }

    protected FieldMapping createDefaultFieldMapping(FieldMetaData fmd) {
        // NoneFieldMapping.map accepts every field whose owner is a NoneClassMapping, so these
        // defaults always apply.
        return new NoneFieldMapping(fmd);
    }    
}
