/*
 * Wraps another ClassMetaData and forwards every getter, setter and operation to it unchanged,
 * with extension handling going through DelegatingExtensions to the same target. Wrappers may be
 * stacked; the constructor notes when the target is itself a wrapper, so getInnermostDelegate()
 * can walk the chain. equals and hashCode work on the innermost target, so a wrapper and the
 * metadata it wraps hash alike and the wrapper equals it, while compareTo and toString go to the
 * direct target. State changed through a wrapper lives in the wrapped object and shows through
 * every other wrapper of it.
 */
package kodo.meta;

import java.io.File;
import java.lang.reflect.Field;

import kodo.datacache.DataCache;

/**
 * Implementation of {@link ClassMetaData} that delegates all methods
 * to another {@link ClassMetaData} instance.
 */
public class DelegatingClassMetaData
    extends DelegatingExtensions
    implements ClassMetaData
{
    /**
     * Direct target of every forwarded call, possibly another wrapper.
     */
    private final ClassMetaData _meta;
    // set only when the delegate is itself a wrapper
    private final DelegatingClassMetaData _del;

    public DelegatingClassMetaData(ClassMetaData meta) {
        // The extension methods get the same target as the metadata methods.
        super(meta);
        _meta = meta;
        // Recorded only for wrappers, so getInnermostDelegate() can recurse without casting on
        // each call.
        if (meta instanceof DelegatingClassMetaData)
            _del = (DelegatingClassMetaData) meta;
        else
            _del = null;
    }

    public ClassMetaData getDelegate() {
        return _meta;
    }

    /**
     * The first delegate down the chain that is not a
     * DelegatingClassMetaData.
     */
    public ClassMetaData getInnermostDelegate() {
        // Wrapper A around wrapper B around metadata C: A asks B, B has no wrapper below and
        // returns C.
        return (_del == null) ? _meta : _del.getInnermostDelegate();
    }

    public int hashCode() {
        // Hashes the innermost target, consistent with equals, so wrapper and wrapped land in the
        // same hash bucket.
        return getInnermostDelegate().hashCode();
    }

    /**
     * Both sides are unwrapped, so a wrapper equals the metadata it wraps.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // A wrapper argument is unwrapped too: A wrapping C equals B wrapping C, since both reduce
        // to C.equals(C).
        if (obj instanceof DelegatingClassMetaData)
            obj = ((DelegatingClassMetaData) obj).getInnermostDelegate();
        return getInnermostDelegate().equals(obj);
    }

    public int compareTo(Object o) {
        // The argument is passed on unchanged; ClassMetaDataImpl reads its described type through
        // the interface, so a wrapper works as the argument.
        return _meta.compareTo(o);
    }

    public String toString() {
        return _meta.toString();
    }

    public ClassLoader getPMClassLoader() {
        return _meta.getPMClassLoader();
    }

    public void setPMClassLoader(ClassLoader pmClassLoader) {
        // Setters write into the wrapped object, so the change shows through every wrapper sharing
        // it.
        _meta.setPMClassLoader(pmClassLoader);
    }

    public int getValidate() {
        return _meta.getValidate();
    }

    public void setValidate(int validate) {
        _meta.setValidate(validate);
    }

    public JDOMetaDataRepository getRepository() {
        return _meta.getRepository();
    }

    public void setRepository(JDOMetaDataRepository repos) {
        _meta.setRepository(repos);
    }

    public File getSourceFile() {
        return _meta.getSourceFile();
    }

    public void setSourceFile(File source) {
        _meta.setSourceFile(source);
    }

    public Class getDescribedType() {
        return _meta.getDescribedType();
    }

    public void setDescribedType(Class cls) {
        _meta.setDescribedType(cls);
    }

    public Class getPCSuperclass() {
        return _meta.getPCSuperclass();
    }

    public void setPCSuperclass(Class cls) {
        _meta.setPCSuperclass(cls);
    }

    public ClassMetaData getPCSuperclassMetaData() {
        return _meta.getPCSuperclassMetaData();
    }

    public void setPCSuperclassMetaData(ClassMetaData meta) {
        _meta.setPCSuperclassMetaData(meta);
    }

    public Class[] getPCSubclasses() {
        return _meta.getPCSubclasses();
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        return _meta.getPCSubclassMetaDatas();
    }

    public int getIdentityType() {
        return _meta.getIdentityType();
    }

    public void setIdentityType(int type) {
        _meta.setIdentityType(type);
    }

    public Class getObjectIdClass() {
        return _meta.getObjectIdClass();
    }

    public void setObjectIdClass(Class oid) {
        _meta.setObjectIdClass(oid);
    }

    public boolean getRequiresExtent() {
        return _meta.getRequiresExtent();
    }

    public void setRequiresExtent(boolean requiresExtent) {
        _meta.setRequiresExtent(requiresExtent);
    }

    public FieldMetaData[] getFields() {
        // Returns the target's array as it is; after a resolve ClassMetaDataImpl hands back its
        // cached array.
        return _meta.getFields();
    }

    public FieldMetaData[] getDeclaredFields() {
        return _meta.getDeclaredFields();
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return _meta.getPrimaryKeyFields();
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        return _meta.getDefaultFetchGroupFields();
    }

    public FieldMetaData getField(int index) {
        return _meta.getField(index);
    }

    public FieldMetaData getDeclaredField(int index) {
        return _meta.getDeclaredField(index);
    }

    public FieldMetaData getField(String fieldName) {
        return _meta.getField(fieldName);
    }

    public FieldMetaData getDeclaredField(String fieldName) {
        return _meta.getDeclaredField(fieldName);
    }

    public FieldMetaData[] getDeclaredUnmanagedFields() {
        return _meta.getDeclaredUnmanagedFields();
    }

    public void addDeclaredField(FieldMetaData fmd) {
        // ClassMetaDataImpl sets the field's owner to itself, not to this wrapper.
        _meta.addDeclaredField(fmd);
    }

    public boolean removeDeclaredField(FieldMetaData fmd) {
        return _meta.removeDeclaredField(fmd);
    }

    public boolean isEnhanced() {
        return _meta.isEnhanced();
    }

    public boolean isInstanceCallbacks() {
        return _meta.isInstanceCallbacks();
    }

    public String getDataCacheName() {
        return _meta.getDataCacheName();
    }

    public void setDataCacheName(String name) {
        _meta.setDataCacheName(name);
    }

    public int getDataCacheTimeout() {
        return _meta.getDataCacheTimeout();
    }

    public void setDataCacheTimeout(int timeout) {
        _meta.setDataCacheTimeout(timeout);
    }

    public DataCache getDataCache() {
        return _meta.getDataCache();
    }

    public boolean isDetachable() {
        return _meta.isDetachable();
    }

    public void setDetachable(boolean detachable) {
        _meta.setDetachable(detachable);
    }

    public String getDetachObjectId() {
        return _meta.getDetachObjectId();
    }

    public void setDetachObjectId(String detachOID) {
        _meta.setDetachObjectId(detachOID);
    }

    public Field getDetachObjectIdField() {
        return _meta.getDetachObjectIdField();
    }

    public String getDetachState() {
        return _meta.getDetachState();
    }

    public void setDetachState(String detachState) {
        _meta.setDetachState(detachState);
    }

    public Field getDetachStateField() {
        return _meta.getDetachStateField();
    }

    public boolean isResolved() {
        return _meta.isResolved();
    }

    public void invalidateResolve() {
        // Invalidation and resolving run on the target; its failures propagate unchanged.
        _meta.invalidateResolve();
    }

    public void resolve() {
        _meta.resolve();
    }
}
