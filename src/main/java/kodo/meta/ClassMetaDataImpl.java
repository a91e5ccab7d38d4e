package kodo.meta;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.InstanceCallbacks;
import javax.jdo.spi.PersistenceCapable;

import kodo.datacache.DataCache;

/**
 * Implementation of {@link ClassMetaData}, created by the metadata parser
 * and generator. Class-level settings that have extension keys are kept as
 * extensions, so they are written back with the metadata.
 */
public class ClassMetaDataImpl
    extends ExtensionsImpl
    implements ClassMetaData
{
    private ClassLoader _pmLoader = null;
    private int _validate = VALIDATE_ALL;
    private JDOMetaDataRepository _repos = null;
    private File _source = null;
    private Class _type = null;
    private Class _super = null;
    private ClassMetaData _superMeta = null;
    private int _identityType = ID_DATASTORE;
    private Class _oidClass = null;
    private boolean _requiresExtent = true;
    private final List _declared = new ArrayList();
    private boolean _resolved = false;

    public ClassMetaDataImpl() {
    }

    public ClassLoader getPMClassLoader() {
        return _pmLoader;
    }

    public void setPMClassLoader(ClassLoader pmClassLoader) {
        _pmLoader = pmClassLoader;
    }

    public int getValidate() {
        return _validate;
    }

    public void setValidate(int validate) {
        _validate = validate;
    }

    public JDOMetaDataRepository getRepository() {
        return _repos;
    }

    public void setRepository(JDOMetaDataRepository repos) {
        _repos = repos;
    }

    public File getSourceFile() {
        return _source;
    }

    public void setSourceFile(File source) {
        _source = source;
    }

    public Class getDescribedType() {
        return _type;
    }

    public void setDescribedType(Class cls) {
        _type = cls;
    }

    public Class getPCSuperclass() {
        return _super;
    }

    public void setPCSuperclass(Class cls) {
        _super = cls;
    }

    public ClassMetaData getPCSuperclassMetaData() {
        return _superMeta;
    }

    public void setPCSuperclassMetaData(ClassMetaData meta) {
        _superMeta = meta;
    }

    public Class[] getPCSubclasses() {
        throw new UnsupportedOperationException("#4");
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        throw new UnsupportedOperationException("#4");
    }

    public int getIdentityType() {
        return _identityType;
    }

    public void setIdentityType(int type) {
        _identityType = type;
    }

    public Class getObjectIdClass() {
        return _oidClass;
    }

    public void setObjectIdClass(Class oid) {
        _oidClass = oid;
    }

    public boolean getRequiresExtent() {
        return _requiresExtent;
    }

    public void setRequiresExtent(boolean requiresExtent) {
        _requiresExtent = requiresExtent;
    }

    public FieldMetaData[] getFields() {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The managed declared fields, in the order they were added.
     */
    public FieldMetaData[] getDeclaredFields() {
        return getDeclared(true);
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        throw new UnsupportedOperationException("#4");
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        throw new UnsupportedOperationException("#4");
    }

    public FieldMetaData getField(int index) {
        throw new UnsupportedOperationException("#4");
    }

    public FieldMetaData getDeclaredField(int index) {
        throw new UnsupportedOperationException("#4");
    }

    public FieldMetaData getField(String fieldName) {
        throw new UnsupportedOperationException("#4");
    }

    public FieldMetaData getDeclaredField(String fieldName) {
        for (Iterator itr = _declared.iterator(); itr.hasNext();) {
            FieldMetaData fmd = (FieldMetaData) itr.next();
            if (fmd.getName().equals(fieldName))
                return fmd;
        }
        return null;
    }

    public FieldMetaData[] getDeclaredUnmanagedFields() {
        return getDeclared(false);
    }

    /**
     * The declared fields that are managed, or those that are not.
     */
    private FieldMetaData[] getDeclared(boolean managed) {
        List fmds = new ArrayList(_declared.size());
        for (Iterator itr = _declared.iterator(); itr.hasNext();) {
            FieldMetaData fmd = (FieldMetaData) itr.next();
            if ((fmd.getManagement() != FieldMetaData.MANAGE_NONE) == managed)
                fmds.add(fmd);
        }
        return (FieldMetaData[]) fmds.toArray(new FieldMetaData[fmds.size()]);
    }

    public void addDeclaredField(FieldMetaData fmd) {
        fmd.setOwner(this);
        _declared.add(fmd);
    }

    public boolean removeDeclaredField(FieldMetaData fmd) {
        if (!_declared.remove(fmd))
            return false;
        fmd.setOwner(null);
        return true;
    }

    public boolean isEnhanced() {
        return _type != null && PersistenceCapable.class.isAssignableFrom(_type);
    }

    public boolean isInstanceCallbacks() {
        return _type != null && InstanceCallbacks.class.isAssignableFrom(_type);
    }

    public String getDataCacheName() {
        return getStringExtension(DATA_CACHE);
    }

    public void setDataCacheName(String name) {
        removeExtension(DATA_CACHE);
        if (name != null)
            addExtension(DATA_CACHE, name);
    }

    /**
     * The "data-cache-timeout" extension, else the configured default
     * (-1 without a repository).
     */
    public int getDataCacheTimeout() {
        if (hasExtension(DATA_CACHE_TIMEOUT))
            return getIntExtension(DATA_CACHE_TIMEOUT);
        if (_repos == null)
            return -1;
        return _repos.getConfiguration().getDataCacheTimeout();
    }

    public void setDataCacheTimeout(int timeout) {
        removeExtension(DATA_CACHE_TIMEOUT);
        addExtension(DATA_CACHE_TIMEOUT, String.valueOf(timeout));
    }

    public DataCache getDataCache() {
        if (_repos == null)
            return null;
        return _repos.getConfiguration().getDataCacheManager().
            getDataCache(getDataCacheName());
    }

    public boolean isDetachable() {
        return getBooleanExtension(DETACHABLE);
    }

    public void setDetachable(boolean detachable) {
        removeExtension(DETACHABLE);
        if (detachable)
            addExtension(DETACHABLE, "true");
    }

    public String getDetachObjectId() {
        return getStringExtension(DETACH_OID_FIELD);
    }

    public void setDetachObjectId(String detachOID) {
        removeExtension(DETACH_OID_FIELD);
        if (detachOID != null)
            addExtension(DETACH_OID_FIELD, detachOID);
    }

    public Field getDetachObjectIdField() {
        return findField(getDetachObjectId());
    }

    public String getDetachState() {
        return getStringExtension(DETACH_STATE_FIELD);
    }

    public void setDetachState(String detachState) {
        removeExtension(DETACH_STATE_FIELD);
        if (detachState != null)
            addExtension(DETACH_STATE_FIELD, detachState);
    }

    public Field getDetachStateField() {
        return findField(getDetachState());
    }

    /**
     * The field of the given name in the described type or its
     * superclasses, or null.
     */
    private Field findField(String name) {
        if (name == null)
            return null;
        for (Class cls = _type; cls != null; cls = cls.getSuperclass()) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException nsfe) {
            }
        }
        return null;
    }

    public boolean isResolved() {
        return _resolved;
    }

    public void invalidateResolve() {
        throw new UnsupportedOperationException("#4");
    }

    public void resolve() {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Orders by the described class name.
     */
    public int compareTo(Object other) {
        return _type.getName().compareTo
            (((ClassMetaData) other).getDescribedType().getName());
    }

    public void addExtensionKeys(Collection keys) {
        super.addExtensionKeys(keys);
        keys.addAll(Arrays.asList(EXTENSION_KEYS));
    }

    public String toString() {
        return (_type == null) ? super.toString() : _type.getName();
    }
}
