package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Extension of {@link FieldMetaData} interface, adding JDBC-specific
 * mapping methods for fields.
 *
 */
public interface FieldMapping
    extends FieldMetaData, Mapping {

    /**
     * Metadata extension keys read by JDBC field mappings; subclasses such as the embedded mapping
     * add more keys of their own.
     */
    public static final String FIELD_MAP = "jdbc-field-map-name";
    public static final String SIZE = "jdbc-size";
    public static final String ELEMENT_SIZE = "jdbc-element-size";
    public static final String VALUE_SIZE = "jdbc-value-size";
    public static final String KEY_SIZE = "jdbc-key-size";
    public static final String INDEXED = "jdbc-indexed";
    public static final String ELEMENT_INDEXED = "jdbc-element-indexed";
    public static final String VALUE_INDEXED = "jdbc-value-indexed";
    public static final String KEY_INDEXED = "jdbc-key-indexed";
    public static final String REF_INDEXED = "jdbc-ref-indexed";
    public static final String DELETE_ACTION = "jdbc-delete-action";
    public static final String ELEMENT_DELETE_ACTION =
        "jdbc-element-delete-action";
    public static final String KEY_DELETE_ACTION = "jdbc-key-delete-action";
    public static final String VALUE_DELETE_ACTION =
        "jdbc-value-delete-action";
    public static final String REF_DELETE_ACTION = "jdbc-ref-delete-action";
    public static final String AUTO_INCREMENT = "jdbc-auto-increment";

    /**
     * A key that is not listed here has to be added through addExtensionKeys to be recognised.
     */
    public static final String[] EXTENSION_KEYS = new String[]{
        FIELD_MAP,
        SIZE,
        ELEMENT_SIZE,
        VALUE_SIZE,
        KEY_SIZE,
        INDEXED,
        ELEMENT_INDEXED,
        VALUE_INDEXED,
        KEY_INDEXED,
        REF_INDEXED,
        DELETE_ACTION,
        ELEMENT_DELETE_ACTION,
        KEY_DELETE_ACTION,
        VALUE_DELETE_ACTION,
        REF_DELETE_ACTION,
        AUTO_INCREMENT,
    };

    /**
     * The columns that this mapping contributes to its class's table.
     */
    public Column[] getColumns();

    /**
     * The columns mapped for this field's key.
     */
    public Column[] getKeyColumns();

    /**
     * Return true if the given {@link Select} includes tables whose columns
     * are mapped by this field.
     */
    public boolean containsSelectTables(Select sel);

    /**
     * Whether this field supports loading using a two-part selection.
     */
    public boolean supportsTwoPartSelect();

    /**
     * Select any columns from this field.
     *
     * @param eagerMode one of the {@link Select} eager mode constants
     * @return a status flag, or 0
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode);

    /**
     * Select eager related state managers for the fields of the specified
     * state manager.
     */
    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch);

    /**
     * Load any columns from this field based on the given result.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException;

    /**
     * Load any columns from this field independent of any result.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * Null this field because the embedded field it belongs to
     * has been nulled.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Delete this field because the embedded field it belongs to has
     * been deleted.
     */
    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Return true if {@link #nullEmbedded} has been overriden.
     */
    public Boolean isCustomNullEmbedded(KodoStateManager sm);

    /**
     * Return true if {@link #deleteEmbedded} has been overriden.
     */
    public Boolean isCustomDeleteEmbedded(KodoStateManager sm);

    /**
     * Null this field because the embedded field it belongs to
     * has been nulled.
     */
    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Delete this field because the embedded field it belongs to has
     * been deleted.
     */
    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Return the value that can be stored in the datastore for the
     * given field value.
     */
    public Object getDataStoreValue(Object val);

    /**
     * Return the value that can be stored in the datastore for the
     * given field key value.
     */
    public Object getKeyDataStoreValue(Object val);

    /**
     * Append a condition to the given buffer that will be true if this field
     * has a size of 0.
     */
    public void appendIsEmpty(SQLBuffer buf, Joins joins);

    /**
     * Append a condition to the given buffer that will be true if this field
     * has not been set to any value in the datastore.
     */
    public void appendIsNull(SQLBuffer buf, Joins joins);

    /**
     * Append a condition to the given buffer that will be true if any value
     * has been set for this field in the datastore.
     */
    public void appendIsNotNull(SQLBuffer buf, Joins joins);

    /**
     * Join to the actual value of this field as stored in the datastore.
     */
    public void join(Joins joins);

    /**
     * Join to the key value of this field as stored in the datastore.
     */
    public void joinKey(Joins joins);

    /**
     * Join to the related object of this field.
     */
    public void joinRelation(Joins joins);

    /**
     * Join to the related object of this field's key.
     */
    public void joinKeyRelation(Joins joins);

    /**
     * Load this field based on the results of a projection of this
     * field.
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException;

    /**
     * Load this field's key based on the results of a
     * projection of this field.
     */
    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException;

    /**
     * Name of the field mapping used for this field.
     */
    public String getFieldMappingName();

    /**
     * Name of the field mapping used for this field.
     */
    public void setFieldMappingName(String name);

    /**
     * The maximum length for the value mapped by this field.
     */
    public int getSize();

    /**
     * The maximum length for the value mapped by this field.
     */
    public void setSize(int size);

    /**
     * The maximum length for this field's collection elements.
     */
    public int getElementSize();

    /**
     * The maximum length for this field's collection elements.
     */
    public void setElementSize(int size);

    /**
     * The maximum length for this field's map keys.
     */
    public int getKeySize();

    /**
     * The maximum length for this field's map keys.
     */
    public void setKeySize(int size);

    /**
     * How to control indexing of this field.
     */
    public int getIndexed();

    /**
     * How to control indexing of this field.
     */
    public void setIndexed(int indexed);

    /**
     * How to control indexing of this field's collection elements.
     */
    public int getElementIndexed();

    /**
     * How to control indexing of this field's collection elements.
     */
    public void setElementIndexed(int indexed);

    /**
     * How to control indexing of this field's map keys.
     */
    public int getKeyIndexed();

    /**
     * How to control indexing of this field's map keys.
     */
    public void setKeyIndexed(int indexed);

    /**
     * How to control indexing of this field's foreign key.
     */
    public int getRefIndexed();

    /**
     * How to control indexing of this field's foreign key.
     */
    public void setRefIndexed(int indexed);

    /**
     * How to handle deletion when the field is deleted.
     */
    public int getDeleteAction();

    /**
     * Whether this action will be taken immediately, or whether it must
     * be deferred.
     */
    public boolean isDeleteActionDeferred();

    /**
     * How to handle deletion when the field is deleted.
     *
     * @param action the type of action to take
     * @param defer whether the action is deferred
     */
    public void setDeleteAction(int action, boolean defer);

    /**
     * How to handle deletion when the field's collection's element is
     * deleted.
     */
    public int getElementDeleteAction();

    /**
     * Whether this action will be taken immediately, or whether it must
     * be deferred.
     */
    public boolean isElementDeleteActionDeferred();

    /**
     * How to handle deletion when the field's collection's element is
     * deleted.
     *
     * @param action the type of action to take
     * @param defer whether the action is deferred
     */
    public void setElementDeleteAction(int action, boolean defer);

    /**
     * How to handle deletion when the field's map's key is
     * deleted.
     */
    public int getKeyDeleteAction();

    /**
     * Whether this action will be taken immediately, or whether it must
     * be deferred.
     */
    public boolean isKeyDeleteActionDeferred();

    /**
     * How to handle deletion when the field's map's key is
     * deleted.
     *
     * @param action the type of action to take
     * @param defer whether the action is deferred
     */
    public void setKeyDeleteAction(int action, boolean defer);

    /**
     * How to handle deletion when the field's related object is
     * deleted.
     */
    public int getRefDeleteAction();

    /**
     * Whether this action will be taken immediately, or whether it must
     * be deferred.
     */
    public boolean isRefDeleteActionDeferred();

    /**
     * How to handle deletion when the field's related object is
     * deleted.
     *
     * @param action the type of action to take
     * @param defer whether the action is deferred
     */
    public void setRefDeleteAction(int action, boolean defer);

    /**
     * If true, this field's value is auto-incremented each time a new
     * instance is created and persisted.
     */
    public boolean isAutoIncrement();

    /**
     * If true, this field's value is auto-incremented each time a new
     * instance is created and persisted.
     */
    public void setAutoIncrement(boolean autoIncrement);

    /**
     * Return the delegate metadata.
     */
    public FieldMetaData getMetaData();

    /**
     * The mapping that contains this field.
     */
    public ClassMapping getOwnerMapping();

    /**
     * The non-virtual mapping that owns this field.
     */
    public ClassMapping getNonVirtualOwner();

    /**
     * The non-virtual mapping that owns this field.
     */
    public void setNonVirtualOwner(ClassMapping mapping);

    /**
     * Mapping for the field type if it is a persistent class type.
     */
    public ClassMapping getTypeMapping();

    /**
     * Mapping for the element type if it is a persistent class type.
     */
    public ClassMapping getElementTypeMapping();

    /**
     * Mapping for the key type if it is a persistent class type.
     */
    public ClassMapping getKeyTypeMapping();
}
