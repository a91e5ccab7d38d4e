/*
 * Holds the metadata for one persistent class: its described type, superclass metadata, identity
 * settings and a list of declared field metadata, while data-cache and detach settings live as
 * extensions. Field lookups join the superclass's fields with this class's managed declared
 * fields, and that joined array is cached only once resolve() has succeeded; adding, removing or
 * renumbering fields drops the cache. resolve() needs the repository and superclass metadata set
 * first: it takes the superclass identity type, sorts and numbers the declared fields, resolves
 * each one, then validates, and a runtime failure rolls the resolved flag and cache back.
 * invalidateResolve() undoes a resolve for this class and its declared fields.
 */
package kodo.meta;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.jdo.InstanceCallbacks;
import javax.jdo.spi.PersistenceCapable;

import kodo.datacache.DataCache;
import kodo.util.FatalException;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Implementation of {@link ClassMetaData}, created by the metadata parser
 * and generator. Class-level settings that have extension keys are kept as
 * extensions, so they are written back with the metadata.
 */
public class ClassMetaDataImpl
    extends ExtensionsImpl
    implements ClassMetaData
{
    /**
     * Shared empty array that stands in for the superclass fields when there is no superclass
     * metadata.
     */
    private static final FieldMetaData[] EMPTY_FIELDS = new FieldMetaData[0];
    private static final Localizer _loc = Localizer.forPackage
        (ClassMetaDataImpl.class);

    private ClassLoader _pmLoader = null;
    /**
     * With this default, validate() checks both enhancement and identity.
     */
    private int _validate = VALIDATE_ALL;
    private JDOMetaDataRepository _repos = null;
    private File _source = null;
    private Class _type = null;
    private Class _super = null;
    private ClassMetaData _superMeta = null;
    /**
     * resolve() replaces this with the superclass's identity type whenever superclass metadata is
     * set.
     */
    private int _identityType = ID_DATASTORE;
    private Class _oidClass = null;
    private boolean _requiresExtent = true;
    /**
     * Managed and unmanaged declared fields, in insertion order until numberFields() moves the
     * managed ones to the front in sorted order.
     */
    private final List _declared = new ArrayList();
    private boolean _resolved = false;
    // all managed fields, cached once resolved
    private FieldMetaData[] _fields = null;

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

    /**
     * All persistent subclasses known to the repository, at any depth,
     * superclasses first.
     */
    public Class[] getPCSubclasses() {
        // Only JDOMetaDataRepositoryImpl can list subclasses, so delegating repositories are
        // unwrapped first; any other repository, or none, gives an empty array.
        JDOMetaDataRepository repos = _repos;
        if (repos instanceof DelegatingJDOMetaDataRepository)
            repos = ((DelegatingJDOMetaDataRepository) repos).
                getInnermostDelegate();
        if (!(repos instanceof JDOMetaDataRepositoryImpl))
            return new Class[0];
        Collection subs = ((JDOMetaDataRepositoryImpl) repos).
            getPCSubclasses(_type);
        // The copy is taken under the collection's own monitor, so code that synchronizes on it
        // cannot change it mid-copy.
        synchronized (subs) {
            return (Class[]) subs.toArray(new Class[subs.size()]);
        }
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        // With no repository the array is empty, so the loop never dereferences a null _repos.
        Class[] subs = getPCSubclasses();
        ClassMetaData[] metas = new ClassMetaData[subs.length];
        for (int i = 0; i < subs.length; i++)
            metas[i] = _repos.getMetaData(subs[i], _pmLoader, true);
        return metas;
    }

    public int getIdentityType() {
        return _identityType;
    }

    public void setIdentityType(int type) {
        _identityType = type;
    }

    /**
     * The declared oid class, else that of the superclass.
     */
    public Class getObjectIdClass() {
        // Falls back only when this class has no oid class of its own; with no superclass metadata
        // the result may be null.
        if (_oidClass == null && _superMeta != null)
            return _superMeta.getObjectIdClass();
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

    /**
     * The superclass fields followed by the managed declared fields.
     */
    public FieldMetaData[] getFields() {
        // Before resolve the array is rebuilt on every call, because fields may still be added or
        // renumbered.
        if (_fields != null)
            return _fields;
        // The superclass call returns its whole chain: with a grandparent of 2 fields, a parent of
        // 1 and 3 here, the result has 6 entries and this class's fields sit at 3 to 5, matching
        // setIndex(base + i) in numberFields().
        FieldMetaData[] sup = (_superMeta == null) ? EMPTY_FIELDS
            : _superMeta.getFields();
        FieldMetaData[] declared = getDeclaredFields();
        FieldMetaData[] fields = new FieldMetaData[sup.length
            + declared.length];
        System.arraycopy(sup, 0, fields, 0, sup.length);
        System.arraycopy(declared, 0, fields, sup.length, declared.length);
        // Caching is tied to the resolved flag, which invalidateResolve() and a failed resolve()
        // clear together with the cache.
        if (_resolved)
            _fields = fields;
        return fields;
    }

    /**
     * The managed declared fields, in the order they were added.
     */
    public FieldMetaData[] getDeclaredFields() {
        return getDeclared(true);
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return select(true);
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        return select(false);
    }

    /**
     * The fields that are primary keys, or those in the default fetch
     * group.
     */
    private FieldMetaData[] select(boolean pk) {
        // Scans the full inherited array, so inherited key and default-fetch-group fields are
        // included, in field-index order.
        FieldMetaData[] fields = getFields();
        List sel = new ArrayList(fields.length);
        for (int i = 0; i < fields.length; i++)
            if ((pk) ? fields[i].isPrimaryKey()
                : fields[i].isInDefaultFetchGroup())
                sel.add(fields[i]);
        return (FieldMetaData[]) sel.toArray(new FieldMetaData[sel.size()]);
    }

    public FieldMetaData getField(int index) {
        FieldMetaData[] fields = getFields();
        // Out-of-range indexes, negatives included, give null instead of an exception.
        return (index < 0 || index >= fields.length) ? null : fields[index];
    }

    public FieldMetaData getDeclaredField(int index) {
        FieldMetaData[] fields = getDeclaredFields();
        return (index < 0 || index >= fields.length) ? null : fields[index];
    }

    /**
     * The declared field of the given name, else the superclass field.
     */
    public FieldMetaData getField(String fieldName) {
        // The declared field wins and the superclass search recurses, so the nearest class that
        // declares the name supplies the field.
        FieldMetaData fmd = getDeclaredField(fieldName);
        if (fmd == null && _superMeta != null)
            fmd = _superMeta.getField(fieldName);
        return fmd;
    }

    public FieldMetaData getDeclaredField(String fieldName) {
        // Searches unmanaged fields too, so a field found here by name may have no entry in
        // getFields().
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
            // A field counts as managed unless its management is MANAGE_NONE.
            if ((fmd.getManagement() != FieldMetaData.MANAGE_NONE) == managed)
                fmds.add(fmd);
        }
        return (FieldMetaData[]) fmds.toArray(new FieldMetaData[fmds.size()]);
    }

    public void addDeclaredField(FieldMetaData fmd) {
        // The owner is set to this object and the cached array dropped, so the next getFields()
        // includes the new field.
        fmd.setOwner(this);
        _declared.add(fmd);
        _fields = null;
    }

    public boolean removeDeclaredField(FieldMetaData fmd) {
        // A field not in the list leaves its owner and the cache untouched and gives false.
        if (!_declared.remove(fmd))
            return false;
        fmd.setOwner(null);
        _fields = null;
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
        // Each extension-backed setter removes the old value first so only one remains; null just
        // clears it.
        removeExtension(DATA_CACHE);
        if (name != null)
            addExtension(DATA_CACHE, name);
    }

    /**
     * The "data-cache-timeout" extension, else the configured default
     * (-1 without a repository).
     */
    public int getDataCacheTimeout() {
        // An explicit extension beats the configured default; -1 is returned only when neither
        // exists.
        if (hasExtension(DATA_CACHE_TIMEOUT))
            return getIntExtension(DATA_CACHE_TIMEOUT);
        if (_repos == null)
            return -1;
        return _repos.getConfiguration().getDataCacheTimeout();
    }

    public void setDataCacheTimeout(int timeout) {
        removeExtension(DATA_CACHE_TIMEOUT);
        // Once set, the timeout overrides the configuration's default until the extension is
        // removed.
        addExtension(DATA_CACHE_TIMEOUT, String.valueOf(timeout));
    }

    public DataCache getDataCache() {
        // The cache name may be null and is passed to the manager as it is.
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
        // Only true is stored; false just removes the extension.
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
        // Walks from the described type up the superclass chain and the first declaration wins, so
        // a subclass field hides a same-named superclass field; getDeclaredField also finds
        // private fields. A null type ends the loop at once.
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

    /**
     * Invalidates this class and its declared fields.
     */
    public void invalidateResolve() {
        // An unresolved class has nothing to undo, so its fields are not visited either.
        if (!_resolved)
            return;
        _resolved = false;
        _fields = null;
        // Unmanaged fields are invalidated too; subclass metadata is not touched here.
        for (Iterator itr = _declared.iterator(); itr.hasNext();)
            ((FieldMetaData) itr.next()).invalidateResolve();
    }

    /**
     * Number the fields, resolve each managed field, check the identity
     * settings against the validation mode and validate extension keys.
     * The superclass metadata must be set first. A failure names the
     * source file, if any.
     */
    public void resolve() {
        // Repeated calls after success do nothing.
        if (_resolved)
            return;
        if (_repos == null)
            throw new FatalException(_loc.get("no-repos", _type));

        // The flag goes up before the work, so a resolve() reached again during it returns at once
        // and getFields() calls made meanwhile may cache; the catch block lowers both on failure.
        _resolved = true;
        try {
            // The superclass's identity type overrides any set on this class, so a hierarchy
            // shares one identity type.
            if (_superMeta != null)
                _identityType = _superMeta.getIdentityType();
            // Numbering comes before the fields resolve and before validate() reads the primary
            // keys.
            numberFields();
            FieldMetaData[] fmds = getDeclaredFields();
            for (int i = 0; i < fmds.length; i++)
                fmds[i].resolve();
            validate();
            if (_repos.getValidateExtensionKeys())
                ExtensionsImpl.validateExtensionKeys(this, _repos.
                    getConfiguration().getLog("kodo.MetaData"), true);
        } catch (RuntimeException re) {
            // Rolling back lets a later resolve() start again from scratch.
            _resolved = false;
            _fields = null;
            // Without a source file the original exception propagates unchanged.
            if (_source == null)
                throw re;
            // name the file the metadata came from
            throw new FatalUserException(_loc.get("resolve-err", _source,
                re.getMessage()), re);
        }
    }

    /**
     * Give the managed declared fields their indexes in the enhancer's
     * order (that of JDOImplHelper.getFieldNames), or by name for a class
     * that is not registered, and keep the declared list in that order.
     */
    private void numberFields() {
        FieldMetaData[] fmds = getDeclaredFields();
        // An unregistered class yields no names, so the order list is empty, every position is -1
        // and fields sort by name alone.
        String[] names = JDOMetaDataGenerator.getEnhancedFieldNames(_type);
        final List order = (names == null) ? new ArrayList()
            : Arrays.asList(names);
        Arrays.sort(fmds, new Comparator() {
            public int compare(Object o1, Object o2) {
                String n1 = ((FieldMetaData) o1).getName();
                String n2 = ((FieldMetaData) o2).getName();
                // Example with order [b, a] and fields a, b, c: b (0) comes before a (1), and
                // unlisted c (-1) sorts after both.
                int i1 = order.indexOf(n1);
                int i2 = order.indexOf(n2);
                // Equal positions occur only when both names are unlisted or identical, so name
                // order breaks the tie.
                if (i1 == i2)
                    return n1.compareTo(n2);
                if (i1 == -1 || i2 == -1)
                    return (i1 == -1) ? 1 : -1;
                return i1 - i2;
            }
        });

        // Indexes continue after the superclass's whole field count: with 4 inherited fields and 3
        // managed here, indexes are 4, 5, 6 and declared indexes 0, 1, 2.
        int base = (_superMeta == null) ? 0 : _superMeta.getFields().length;
        int pk = 0;
        for (int i = 0; i < fmds.length; i++) {
            fmds[i].setDeclaredIndex(i);
            fmds[i].setIndex(base + i);
            // Key indexes count only key fields in the new order: key flags true, false, true give
            // 0, -1, 1.
            fmds[i].setDeclaredPrimaryKeyIndex((fmds[i].isPrimaryKey())
                ? pk++ : -1);
        }
        // Moves the managed fields to the front of the list in sorted order; unmanaged fields keep
        // their relative order after them.
        _declared.removeAll(Arrays.asList(fmds));
        _declared.addAll(0, Arrays.asList(fmds));
        // The order changed, so any array cached during numbering is discarded.
        _fields = null;
    }

    /**
     * Check enhancement (validation modes all and runtime) and identity
     * (all modes but none): application identity needs an oid class and
     * primary key fields; other identity types allow no primary key field.
     */
    private void validate() {
        if (_validate == VALIDATE_NONE)
            return;
        // Enhancement is checked only in the all and runtime modes; every mode but none checks
        // identity.
        if ((_validate == VALIDATE_ALL || _validate == VALIDATE_RUNTIME)
            && !isEnhanced())
            throw new FatalUserException(_loc.get("not-enhanced", _type));

        // Uses inherited fields, so a subclass of an application-identity class passes on its
        // superclass's keys, and getObjectIdClass() likewise falls back to the superclass.
        FieldMetaData[] pks = getPrimaryKeyFields();
        if (_identityType == ID_APPLICATION) {
            if (getObjectIdClass() == null)
                throw new FatalUserException(_loc.get("no-oid-class", _type));
            if (pks.length == 0)
                throw new FatalUserException(_loc.get("no-pk", _type));
        } else if (pks.length > 0)
            throw new FatalUserException(_loc.get("pk-not-app", _type,
                pks[0].getName()));
    }

    /**
     * Orders by the described class name.
     */
    public int compareTo(Object other) {
        // Both sides need a described type; a non-ClassMetaData argument fails the cast.
        return _type.getName().compareTo
            (((ClassMetaData) other).getDescribedType().getName());
    }

    public void addExtensionKeys(Collection keys) {
        // Adds this class's known keys to those the superclass reports, changing the passed
        // collection in place.
        super.addExtensionKeys(keys);
        keys.addAll(Arrays.asList(EXTENSION_KEYS));
    }

    public String toString() {
        // Falls back to the inherited text when no type has been set.
        return (_type == null) ? super.toString() : _type.getName();
    }
}
