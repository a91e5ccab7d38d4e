package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.RowManager;
import kodo.runtime.KodoStateManager;

/**
 * Common interface of class mappings, field mappings and indicators: how a
 * part of a persistent class is stored in the schema.
 */
public interface Mapping {

    /**
     * The repository this mapping belongs to.
     */
    public MappingRepository getMappingRepository();

    /**
     * The alias of this kind of mapping, as written in mapping info.
     */
    public String getMappingType();

    /**
     * The main table of this mapping, or null if none.
     */
    public Table getTable();

    /**
     * Create the schema components for this mapping. Returns false if the
     * mapping cannot apply.
     */
    public boolean map();

    /**
     * Configure this mapping from stored info, adapting the schema where
     * <code>adapt</code> is true.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt);

    /**
     * Record this mapping in the given info.
     */
    public void toMappingInfo(MappingInfo info);

    /**
     * Add the names of the mapping info attributes this mapping reads.
     */
    public void addMappingInfoAttributes(Collection attrs);

    /**
     * Reference the schema components this mapping uses.
     */
    public void refSchemaComponents();

    /**
     * Create mappings of this kind for the given schema.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool);

    /**
     * Row-based insert; isCustomInsert decides whether this, the custom insert, or both run.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Row-based update; isCustomUpdate decides whether this, the custom update, or both run.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Row-based delete; isCustomDelete decides whether this, the custom delete, or both run.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Custom insert through the store manager.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Custom update through the store manager, run as isCustomUpdate says.
     */
    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Custom delete through the store manager, run as isCustomDelete says.
     */
    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * TRUE to insert only through the custom method, FALSE only through
     * rows, null through both.
     */
    public Boolean isCustomInsert(KodoStateManager sm);

    /**
     * TRUE to update only through the custom method, FALSE only through
     * rows, null through both.
     */
    public Boolean isCustomUpdate(KodoStateManager sm);

    /**
     * TRUE to delete only through the custom method, FALSE only through
     * rows, null through both.
     */
    public Boolean isCustomDelete(KodoStateManager sm);
}
