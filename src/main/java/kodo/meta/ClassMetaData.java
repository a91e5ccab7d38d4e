package kodo.meta;

import com.belridex.meta.SourceTracker;

import java.io.File;
import java.lang.reflect.Field;

import kodo.datacache.DataCache;

/**
 * JDO-level meta data for a single class.
 *
 */
public interface ClassMetaData
    extends Extensions, Comparable, SourceTracker
{
    // identity types
    public static final int ID_NONDURABLE   = 0;
    /**
     * Identity-type values returned by getIdentityType and accepted by setIdentityType; zero marks
     * a class with no durable identity.
     */
    public static final int ID_DATASTORE    = 1;
    public static final int ID_APPLICATION  = 2;

    // constants identifying extension meta data keys
    public static final String DATA_CACHE         = "data-cache";
    /**
     * Keys under which class-level settings are read from the extension meta data; each is also
     * listed in EXTENSION_KEYS.
     */
    public static final String DATA_CACHE_TIMEOUT = "data-cache-timeout";
    public static final String DETACHABLE         = "detachable";
    public static final String DETACH_OID_FIELD   = "detached-objectid-field";
    public static final String DETACH_STATE_FIELD = "detached-state-field";

    // all class-level extension keys
    public static final String[] EXTENSION_KEYS = new String[] {
        DATA_CACHE, DATA_CACHE_TIMEOUT, DETACHABLE, DETACH_OID_FIELD,
        DETACH_STATE_FIELD,
    };
    
    // validation modes
    public static final int VALIDATE_ALL          = 0;
    /**
     * Validation-mode values for getValidate and setValidate; VALIDATE_ALL is zero, so an unset
     * int field reads as full validation.
     */
    public static final int VALIDATE_UNENHANCED   = 1;
    public static final int VALIDATE_NONE         = 2;
    public static final int VALIDATE_NORESOLVE    = 3;
    public static final int VALIDATE_RUNTIME      = 4;

    /**
     * The exclusive class loader for this PM.
     */
    public ClassLoader getPMClassLoader();
    
    /**
     * The exclusive class loader for this PM.
     */
    public void setPMClassLoader(ClassLoader pmClassLoader);

    /**
     * The validation mode.
     */
    public int getValidate();

    /**
     * The validation mode.
     */
    public void setValidate(int validate);

    /**
     * The owning meta data repository.
     */
    public JDOMetaDataRepository getRepository();

    /**
     * The owning meta data repository.
     */
    public void setRepository(JDOMetaDataRepository repos);

    /**
     * The file where this meta data is defined.
     */
    public File getSourceFile();

    /**
     * The file where this meta data is defined.
     */
    public void setSourceFile(File source);

    /**
     * The class that these meta data describes.
     */
    public Class getDescribedType();

    /**
     * The class that these meta data describes.
     */
    public void setDescribedType(Class cls);

    /**
     * The direct persistent superclass.
     */
    public Class getPCSuperclass();

    /**
     * The direct persistent superclass.
     */
    public void setPCSuperclass(Class cls);

    /**
     * The class metadata for our superclass.
     */
    public ClassMetaData getPCSuperclassMetaData();

    /**
     * The class metadata for our superclass.
     */
    public void setPCSuperclassMetaData(ClassMetaData meta);

    /**
     * The direct persistent subclasses.
     */
    public Class[] getPCSubclasses();

    /**
     * The class metadata for our persistent subclasses.
     */
    public ClassMetaData[] getPCSubclassMetaDatas();

    /**
     * The identity type of this implementation.
     */
    public int getIdentityType();

    /**
     * The identity type of this implementation.
     */
    public void setIdentityType(int type);

    /**
     * The implementation's oid class.
     */
    public Class getObjectIdClass();

    /**
     * The implementation's oid class.
     */
    public void setObjectIdClass(Class oid);

    /**
     * Whether this implementation requires an extent.
     */
    public boolean getRequiresExtent();

    /**
     * Whether this implementation requires an extent.
     */
    public void setRequiresExtent(boolean requiresExtent);

    /**
     * The managed fields of this implementation, including assigned fields
     * of superclasses.
     */
    public FieldMetaData[] getFields();

    /**
     * This implementation's own managed fields, or empty array if no
     * declared fields.
     */
    public FieldMetaData[] getDeclaredFields();

    /**
     * The primary key fields.
     */
    public FieldMetaData[] getPrimaryKeyFields();

    /**
     * The default fetch group fields.
     */
    public FieldMetaData[] getDefaultFetchGroupFields();

    /**
     * Field metadata for field of the given index, including assigned
     * fields from superclasses.
     */
    public FieldMetaData getField(int index);

    /**
     * Field metadata for field of the given index
     */
    public FieldMetaData getDeclaredField(int index);

    /**
     * Field metadata for field of the given name.
     */
    public FieldMetaData getField(String fieldName);

    /**
     * Field metadata for field of the given name.
     */
    public FieldMetaData getDeclaredField(String fieldName);

    /**
     * Return unmanaged declared fields.
     */
    public FieldMetaData[] getDeclaredUnmanagedFields();

    /**
     * Add a property to this class. This will default to unmanaged, so
     * make sure to set the management setting.
     */
    public void addDeclaredField(FieldMetaData fmd);

    /**
     * Remove the property specified.
     *
     * @return true if the field is removed
     */
    public boolean removeDeclaredField(FieldMetaData fmd);

    /**
     * Whether the described type is statically enhanced by Kodo. If this
     * is false, the class may still be enhanced at runtime.
     */
    public boolean isEnhanced();

    /**
     * Flag indicating that this class has instance callbacks.
     */
    public boolean isInstanceCallbacks();

    /**
     * The data cache to use.
     */
    public String getDataCacheName();

    /**
     * The data cache to use.
     */
    public void setDataCacheName(String name);

    /**
     * The lifetime of objects in this class' data cache.
     */
    public int getDataCacheTimeout();

    /**
     * The lifetime of objects in this class' data cache.
     */
    public void setDataCacheTimeout(int timeout);

    /**
     * The {@link DataCache} this meta data is configured to use. May be null.
     */
    public DataCache getDataCache();

    /**
     * Whether the class is Detachable.
     */
    public boolean isDetachable();

    /**
     * Whether the class is Detachable.
     */
    public void setDetachable(boolean detachable);

    /**
     * The name of the field to store the object id in.
     */
    public String getDetachObjectId();

    /**
     * The name of the field to store the object id in.
     */
    public void setDetachObjectId(String detachOID);

    /**
     * The detach object id field.
     */
    public Field getDetachObjectIdField();

    /**
     * The name of the field to store the detach state in.
     */
    public String getDetachState();

    /**
     * The name of the field to store the detach state in.
     */
    public void setDetachState(String detachState);

    /**
     * The detach state field.
     */
    public Field getDetachStateField();

    /**
     * Whether this meta data has been fully resolved. This is typically
     * only useful for the metadata repository so it knows whether to call
     * {@link #resolve} on the class before using it.
     */
    public boolean isResolved();
    
    /**
     * Invalidate resolution to prepare for mode changes.
     */
    public void invalidateResolve(); 

    /**
     * Called after metadata has been fully populated.
     */
    public void resolve();
}
