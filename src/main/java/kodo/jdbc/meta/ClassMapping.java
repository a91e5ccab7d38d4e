package kodo.jdbc.meta;

import com.belridex.rop.ResultObjectProvider;

import java.sql.Connection;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;

/**
 * <p>A {@link Mapping} for a persistence-capable class.</p>
 *
 * @see ClassMetaData
 */
public interface ClassMapping
    extends ClassMetaData, Mapping {

    // extensions
    public static final String CLASS_MAP = "jdbc-class-map-name";
    public static final String VERSION_IND = "jdbc-version-ind-name";
    public static final String CLASS_IND = "jdbc-class-ind-name";
    public static final String VERSION_INDEXED =
        "jdbc-version-ind-indexed";
    public static final String CLASS_INDEXED =
        "jdbc-class-ind-indexed";
    public static final String REF_DELETE_ACTION =
        "jdbc-ref-delete-action";
    public static final String AUTO_INCREMENT =
        "jdbc-auto-increment";
    public static final String SEQUENCE_FACTORY =
        "jdbc-sequence-factory";
    public static final String SEQUENCE_NAME =
        "jdbc-sequence-name";
    public static final String CLASS_INDICATOR_VALUE =
        "jdbc-class-ind-value";
    /**
     * Lists all ten extension key constants declared above. A key constant missing from this array
     * is not part of the list.
     */
    public static final String[] EXTENSION_KEYS = new String[]
        {
        CLASS_MAP,
        VERSION_IND,
        CLASS_IND,
        VERSION_INDEXED,
        CLASS_INDEXED,
        REF_DELETE_ACTION,
        AUTO_INCREMENT,
        SEQUENCE_FACTORY,
        SEQUENCE_NAME,
        CLASS_INDICATOR_VALUE,
        };

    /**
     * Return the mapping repository for this mapping.
     */
    public MappingRepository getMappingRepository();

    /**
     * The data abstracted from mapping file.
     */
    public ClassMappingInfo getMappingInfo();

    /**
     * The data abstracted from mapping file.
     */
    public void setMappingInfo(ClassMappingInfo info);

    /**
     * Return all the non-virtual mappings in the inheritance chain.
     */
    public ClassMapping[] getNonVirtualMappings();

    /**
     * Return the version indicator, or null if none.
     */
    public VersionIndicator getVersionIndicator();

    /**
     * Set the version indicator, or null if none.
     */
    public void setVersionIndicator(VersionIndicator vi);

    /**
     * Return the class indicator, or null if none.
     */
    public ClassIndicator getClassIndicator();

    /**
     * Set the class indicator, or null if none.
     */
    public void setClassIndicator(ClassIndicator ci);

    /**
     * Return the embedding mapping, if any, by which this class is
     * embedded.
     */
    public FieldMapping getEmbeddingMapping();

    /**
     * Return the joinable mapping for the given column.
     *
     * @see #getFieldMapping
     */
    public JoinableMapping getJoinableMapping(Column col);

    /**
     * Return all the table columns used by the primary key of this class
     * mapping.
     */
    public Column[] getPrimaryKeyColumns();

    public boolean isPrimaryKeyObjectId(boolean strict);

    /**
     * Return the object id held in the given result.
     */
    public Object getObjectId(Result rs, ForeignKey fk)
        throws SQLException;

    /**
     * Assign the auto-increment value of the given column to the given
     * instance.
     */
    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        Connection conn)
        throws SQLException;

    /**
     * Return the datastore value of the given object for the given columns.
     */
    public Object getDataStoreValue(Object versionValue, Column[] cols);

    /**
     * Add the joins necessary to traverse from this mapping to its
     * superclass.
     */
    public void joinSuperclass(Joins joins);

    /**
     * Create a provider for all the instances of this class. If
     * <code>subs</code> is true, also include instances of all subclasses.
     */
    public ResultObjectProvider load(JDBCStoreManager store, boolean subs,
        JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * Loads the given sm from the database.
     */
    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDOState state, JDBCFetchConfiguration fetch)
        throws SQLException, ClassNotFoundException;

    /**
     * Loads the given sm from the given result set (which can be assumed to
     * be in the correct position.) Returns false if the sm could not be
     * loaded.
     */
    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException;

    /**
     * The name to give to the class mapping, or null if none.
     */
    public String getClassMappingName();

    /**
     * The name to give to the class mapping, or null if none.
     */
    public void setClassMappingName(String name);

    /**
     * The name to give to the version indicator, or null if none.
     */
    public String getVersionIndicatorName();

    /**
     * The name to give to the version indicator, or null if none.
     */
    public void setVersionIndicatorName(String name);

    /**
     * The name to give to the class indicator, or null if none.
     */
    public String getClassIndicatorName();

    /**
     * The name to give to the class indicator, or null if none.
     */
    public void setClassIndicatorName(String name);

    /**
     * The indexing setting for the version indicator.
     */
    public int getVersionIndicatorIndexed();

    /**
     * The indexing setting for the version indicator.
     */
    public void setVersionIndicatorIndexed(int indexed);

    /**
     * The indexing setting for the class indicator.
     */
    public int getClassIndicatorIndexed();

    /**
     * The indexing setting for the class indicator.
     */
    public void setClassIndicatorIndexed(int indexed);

    /**
     * The delete action to use for foreign keys referencing this class.
     */
    public int getRefDeleteAction();

    /**
     * Return true if the {@link #getRefDeleteAction} is deferred.
     */
    public boolean isRefDeleteActionDeferred();

    /**
     * The delete action to use for foreign keys referencing this class.
     *
     * @param deferred whether the action is deferred
     */
    public void setRefDeleteAction(int action, boolean deferred);

    /**
     * The {@link SequenceFactory} to use for auto-incrementing
     * primary key columns.
     */
    public String getSequenceFactory();

    /**
     * The {@link SequenceFactory} to use for auto-incrementing
     * primary key columns.
     */
    public void setSequenceFactory(String factoryClassName);

    public SequenceFactory getSequenceFactoryInstance();

    /**
     * True if the primary key should auto-increment.
     */
    public boolean isAutoIncrement();

    /**
     * True if the primary key should auto-increment.
     */
    public void setAutoIncrement(boolean autoInc);

    // General

    /**
     * The metadata describing this mapping.
     */
    public ClassMetaData getMetaData();

    /**
     * Set the repository.
     */
    public void setRepository(JDOMetaDataRepository repos);

    /**
     * The mapping of this class's persistent superclass, or null if none.
     */
    public ClassMapping getPCSuperclassMapping();

    /**
     * Return the nearest non-virtual superclass mapping.
     */
    public ClassMapping getNonVirtualPCSuperclassMapping();

    /**
     * Set the persistent superclass.
     */
    public void setPCSuperclassMapping(ClassMapping sup);

    /**
     * The mappings of this class's direct persistent subclasses.
     */
    public ClassMapping[] getPCSubclassMappings();

    /**
     * The field mappings for all persistent fields of this class, including
     * inherited fields.
     */
    public FieldMapping[] getFieldMappings();

    /**
     * The field mappings for all persistent fields declared in this class.
     */
    public FieldMapping[] getDeclaredFieldMappings();

    /**
     * Primary key field mappings, including inherited primary keys.
     */
    public FieldMapping[] getPrimaryKeyFieldMappings();

    /**
     * The mapped field mappings.
     */
    public FieldMapping[] getMappedFieldMappings();

    /**
     * The field mappings for all persistent fields in the default fetch
     * group.
     */
    public FieldMapping[] getDefaultFetchGroupFieldMappings();

    /**
     * Return the field mapping at the given absolute index.
     */
    public FieldMapping getFieldMapping(int absoluteIndex);

    /**
     * Return the declared field mapping at the given index.
     */
    public FieldMapping getDeclaredFieldMapping(int absoluteIndex);

    /**
     * Return the field mapping for the given field.
     */
    public FieldMapping getFieldMapping(FieldMetaData field);

    /**
     * Whether this mapping is virtual.
     */
    public boolean isVirtualMapping();

    /**
     * Return the database dictionary.
     */
    public DBDictionary getDBDictionary();
}
