/*
 * Turns class metadata from a delegate repository into ClassMapping objects on demand. A
 * MappingProvider builds each mapping from info that a MappingFactory reads, then the DB
 * dictionary may swap it, and it is cached by described type and resolved. Lookups by class,
 * object id or implementation type go through getMapping(ClassMetaData, boolean), which loads the
 * persistent superclass mapping before the class's own. Resolving is buffered in a shared set, so
 * mappings loaded while another is resolving are finished by the outermost call. The schema group,
 * info repository and provider are created on first use, and clear resets the caches and read
 * state.
 */
package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.SchemaGroup;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingJDOMetaDataRepository;
import kodo.meta.FieldMetaData;
import kodo.meta.InheritanceSet;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Specialized metadata repository that uses JDBC mapping information
 * to lazily build class mappings.
 */
public class MappingRepository
    extends DelegatingJDOMetaDataRepository {

    /**
     * Shared result of getMappings(Class, ...) when there is no metadata or a virtual mapping
     * empties the result.
     */
    private static final ClassMapping[] EMPTY_MAPPINGS = new ClassMapping[0];
    private static final Localizer _loc = Localizer.forPackage
        (MappingRepository.class);

    private final JDBCConfiguration _conf;
    private final Log _log;

    private SchemaGroup _schema = null;
    private MappingInfoRepository _info = null;
    /**
     * Set after the first readMapping call so a single-operation factory is not asked to read
     * again; clear resets it.
     */
    private boolean _readMapping = false;
    private MappingProvider _provider = null;
    /**
     * Only stored and returned here; the delegate's own extension key validation is switched off
     * in the constructor.
     */
    private boolean _validateExts = true;

    /**
     * Mappings keyed by described Class; _impls caches the implementation arrays built by
     * getMappings, keyed by the queried class.
     */
    private final Map _mappings = Collections.synchronizedMap(new HashMap());
    private final Map _impls = Collections.synchronizedMap(new HashMap());
    /**
     * Mappings waiting to be resolved; it holds entries only while the outermost resolve loop
     * runs.
     */
    private final InheritanceSet _resolving = new InheritanceSet();

    public MappingRepository(JDBCConfiguration conf) {
        this(conf, new JDOMetaDataRepositoryImpl(conf));
    }

    public MappingRepository(JDBCConfiguration conf,
        JDOMetaDataRepository repos) {
        super(repos);
        // The delegate's extension key check is disabled regardless of this repository's own flag.
        repos.setValidateExtensionKeys(false);

        _conf = conf;
        _log = conf.getLog("kodo.MetaData");
    }

    public JDOConfiguration getConfiguration() {
        return _conf;
    }

    public Log getLog() {
        return _log;
    }

    /**
     * Return the schema group, creating it if necessary.
     */
    public synchronized SchemaGroup getSchemaGroup() {
        // Read once from the schema factory and kept until clear or setSchemaGroup replaces it.
        if (_schema == null)
            _schema = _conf.getSchemaFactoryInstance().readSchema();
        return _schema;
    }

    /**
     * Set the schema group.
     */
    public synchronized void setSchemaGroup(SchemaGroup schema) {
        _schema = schema;
    }

    /**
     * Return the mapping info repository, creating it if necessary.
     */
    public synchronized MappingInfoRepository getMappingInfoRepository() {
        if (_info == null)
            _info = new MappingInfoRepository(_conf);
        return _info;
    }

    /**
     * Set the mapping info repository.
     */
    public synchronized void setMappingInfoRepository
        (MappingInfoRepository repos) {
        _info = repos;
    }

    public synchronized MappingProvider getMappingProvider() {
        // Falls back to a RuntimeMappingProvider when none was set.
        if (_provider == null)
            _provider = new RuntimeMappingProvider();
        return _provider;
    }

    public synchronized void setMappingProvider(MappingProvider provider) {
        _provider = provider;
    }

    public boolean getValidateExtensionKeys() {
        return _validateExts;
    }

    public void setValidateExtensionKeys(boolean validate) {
        _validateExts = validate;
    }

    ///////////////////////////////
    // MetaDataRepository methods
    ///////////////////////////////

    public ClassMetaData getMetaData(Class cls, ClassLoader loader,
        boolean mustExist) {
        return getMapping(cls, loader, mustExist);
    }

    public ClassMapping getMapping(Class cls, ClassLoader loader,
        boolean mustExist) {
        // The delegate finds the metadata; with mustExist false a missing class gives null meta,
        // which getMapping turns into null.
        ClassMetaData meta = super.getMetaData(cls, loader, mustExist);
        return getMapping(meta, mustExist);
    }

    public ClassMetaData getEmbeddedMetaData(ClassMetaData owner, int field) {
        // The owner must be a ClassMapping, or the cast fails; the embedded metadata is the type
        // mapping of the owner's field mapping.
        ClassMapping mapping = (ClassMapping) owner;
        FieldMapping fm = mapping.getFieldMapping(field);
        return fm.getTypeMapping();
    }

    public ClassMetaData[] getMetaDatas() {
        return getMappings();
    }

    public synchronized ClassMapping[] getMappings() {
        Collection mappings = _mappings.values();
        ClassMapping[] arr =
            (ClassMapping[]) mappings.toArray(new ClassMapping[mappings.size()]);
        // Sorted by ClassMapping's natural order, and each cached mapping is resolved before the
        // array is returned.
        Arrays.sort(arr);

        // resolve
        for (int i = 0; i < arr.length; i++)
            resolve(arr[i]);
        return arr;
    }

    public boolean hasMetaData(Class cls) {
        // Checks only the mapping cache, so a class the delegate knows but that has not been
        // mapped yet reports false.
        return _mappings.containsKey(cls);
    }

    public synchronized void addMetaData(ClassMetaData meta) {
        if (meta == null)
            return;
        ClassMapping mapping = (ClassMapping) meta;
        // Cached first so the mapping is bound to this repository; the delegate receives the
        // underlying metadata, and the info repository gets the mapping's info.
        addToCache(mapping);
        super.addMetaData(mapping.getMetaData());
        getMappingInfoRepository().addMappingInfo(mapping);
    }

    public boolean removeMetaData(ClassMetaData meta) {
        if (meta == null)
            return false;
        return removeMetaData(meta.getDescribedType());
    }

    public synchronized boolean removeMetaData(Class cls) {
        // The result reflects only the delegate's removal; the info repository is touched only if
        // it was already created.
        boolean rem = super.removeMetaData(cls);
        removeFromCache(cls);
        if (_info != null)
            _info.removeMappingInfo(cls);
        return rem;
    }

    public ClassMetaData getMetaData(Object oid, ClassLoader loader,
        boolean mustExist) {
        return getMapping(oid, loader, mustExist);
    }

    public ClassMapping getMapping(Object oid, ClassLoader loader,
        boolean mustExist) {
        ClassMetaData meta = super.getMetaData(oid, loader, mustExist);
        return getMapping(meta, mustExist);
    }

    public ClassMetaData[] getMetaDatas(Class cls, boolean impls,
        ClassLoader pmLoader, boolean mustExist) {
        return getMappings(cls, impls, pmLoader, mustExist);
    }

    public ClassMapping[] getMappings(Class cls, boolean impls,
        ClassLoader pmLoader, boolean mustExist) {
        ClassMetaData[] metas =
            super.getMetaDatas(cls, impls, pmLoader, mustExist);
        if (metas.length == 0)
            return EMPTY_MAPPINGS;

        // check cache
        ClassMapping[] mappings = (ClassMapping[]) _impls.get(cls);
        // A cached array is reused only while its length matches; for example two cached mappings
        // but three metadata now rebuilds all three.
        if (mappings == null || mappings.length != metas.length) {
            mappings = new ClassMapping[metas.length];
            for (int i = 0; i < metas.length; i++)
                mappings[i] = getMapping(metas[i], true);
            _impls.put(cls, mappings);
        }

        Set nvMappings = new HashSet();
        for (int i = 0; i < mappings.length; i++) {
            // With impls false, one virtual mapping makes the whole result empty, even if earlier
            // mappings were already collected.
            if (!impls && mappings[i].isVirtualMapping())
                return EMPTY_MAPPINGS;
            // Each mapping is expanded to its non-virtual mappings; the set drops duplicates, so
            // the returned order is not kept.
            ClassMapping[] nvm = mappings[i].getNonVirtualMappings();
            nvMappings.addAll(Arrays.asList(nvm));
        }
        return (ClassMapping[]) nvMappings.toArray(new ClassMapping[0]);
    }

    ////////////////////////////
    // Non-interface methods
    ////////////////////////////

    /**
     * Return the class mapping for the given metadata, creating it if
     * necessary.
     *
     * @param meta the metadata to retrieve the mapping for
     * @param mustExist if true, throw an exception if no mapping is found,
     * otherwise return null
     */
    public synchronized ClassMapping getMapping(ClassMetaData meta,
        boolean mustExist) {
        // Loading and resolving are split so a mapping loaded while another resolves is only
        // buffered, not resolved in the middle.
        ClassMapping mapping = getMappingInternal(meta, mustExist);
        resolve(mapping);
        return mapping;
    }

    /**
     * Load a mapping but do not resolve it.
     */
    private ClassMapping getMappingInternal(ClassMetaData meta,
        boolean mustExist) {
        // A null metadata is accepted only when mustExist is false.
        if (meta == null && !mustExist)
            return null;
        if (meta == null)
            throw new MappingInfoNotFoundException(_loc.get("no-map", 
                (Object) null));

        // check cache
        ClassMapping mapping = getFromCache(meta.getDescribedType());
        if (mapping != null)
            return mapping;

        // load the superclass mapping
        ClassMapping superMapping = null;
        if (meta.getPCSuperclass() != null) {
            // The superclass mapping is needed first because the provider receives it; if it
            // cannot be found and mustExist is false, the subclass yields null too.
            superMapping = getMapping(meta.getPCSuperclassMetaData(), mustExist);
            if (superMapping == null)
                return null;
        }

        // check cache again; getting the superclass mapping might have
        // recursively loaded this mapping
        mapping = getFromCache(meta.getDescribedType());
        if (mapping != null)
            return mapping;

        // load the mapping
        ClassMappingInfo info = getMappingInfo(meta);
        MappingProvider provider = getMappingProvider();
        try {
            // A missing-info exception from the provider becomes null when mustExist is false.
            mapping = provider.getMapping(this, meta, info, superMapping);
        } catch (MappingInfoNotFoundException mife) {
            if (mustExist)
                throw mife;
            return null;
        }
            
        // set mapping info, get dictionary to do post-creation mapping
        // changes, initialize mapping
        mapping.setMappingInfo(info);
        // The dictionary may return a different mapping; that one is what gets cached and
        // initialized.
        mapping = _conf.getDBDictionaryInstance().replaceMapping(mapping);
        // Cached before initialize so a lookup of this type made during initialization finds it
        // instead of building a second mapping.
        addToCache(mapping);
        provider.initialize(this, mapping, info);
        return mapping;
    }

    /**
     * Resolve the given mapping unless validation is disabled (VALIDATE_NORESOLVE)
     * or it is already resolved.
     */
    private void resolve(ClassMapping mapping) {
        // Validation level VALIDATE_NORESOLVE skips resolving entirely.
        if (mapping == null || getValidate() == ClassMetaData.VALIDATE_NORESOLVE
            || mapping.isResolved())
            return;

        // buffer resolve calls until we have resolved the stack of currently
        // resolving class mappings
        if (_resolving.add(mapping) && _resolving.size() == 1) {
            // Only the call that adds the mapping to an empty set runs this loop; nested calls
            // leave their mapping in the set and return. The loop takes the first buffered
            // mapping, resolves it and removes it, so mappings added during that resolve are
            // picked up, and it ends with return once the set is empty.
            RuntimeException err = null;
            do {
                if (_resolving.isEmpty())
                    return;

                ClassMapping buffered = (ClassMapping) _resolving.getFirst();
                try {
                    buffered.resolve();
                } catch (RuntimeException re) {
                    // Only the first failure is kept and rethrown; the loop stops after the
                    // iteration that failed.
                    if (err == null)
                        err = re;
                    // The failed mapping's resolve state is reset so it is not left half resolved.
                    buffered.invalidateResolve();
                } finally {
                    _resolving.remove(buffered);
                }
            } while (err == null);

            // Emptying the set lets the next resolve call start a new loop; mappings still
            // buffered stay unresolved until they are requested again.
            _resolving.clear();
            throw err;
        }
    }

    /**
     * Load the given embedded field.
     *
     * @param fmd the metadata for the embedded field
     * @param decOwner the mapping representing the class declaring the field
     * @param owner the class mapping that embeds the given field
     */
    synchronized FieldMapping getFieldMapping(FieldMetaData fmd,
        ClassMapping decOwner, ClassMapping owner) {
        // The info may be null when no matching field entry exists.
        FieldMappingInfo field = getEmbeddedFieldInfo(fmd, owner);
        MappingProvider provider = getMappingProvider();
        FieldMapping mapping = provider.getFieldMapping
            (this, fmd, decOwner, owner, field);
        mapping = _conf.getDBDictionaryInstance().replaceMapping(mapping);
        // Embedded field mappings are resolved at once rather than buffered, unless validation is
        // set to VALIDATE_NORESOLVE.
        if (getValidate() != ClassMetaData.VALIDATE_NORESOLVE)
            mapping.resolve();
        return mapping;
    }

    /**
     * Return the mapping info for the given field, or null if none.
     */
    private FieldMappingInfo getEmbeddedFieldInfo(FieldMetaData fmd,
        ClassMapping owner) {
        // if the owner is embedded, look up the info through the
        // embedding field
        FieldMapping field = owner.getEmbeddingMapping();
        MappingInfo info;
        // For a nested embedded owner the lookup recurses through each embedding field until a
        // top-level owner's info is reached.
        if (field != null) {
            info = getEmbeddedFieldInfo(field.getMetaData(),
                field.getNonVirtualOwner());
        } else
            info = owner.getMappingInfo();
        if (info == null)
            return null;

        // Names are tried from most to least qualified: the field's full name, then the
        // unqualified owner class name joined with the field name, then the bare field name; the
        // first match wins.
        String[] names = new String[]{
            fmd.getFullName(),
            Strings.getClassName(fmd.getOwner().getDescribedType().getName())
                + "." + fmd.getName(),
            fmd.getName(),
        };
        for (int i = 0; i < names.length; i++) {
            FieldMappingInfo fmi = info.getField(names[i]);
            if (fmi != null)
                return fmi;
        }
        return null;
    }

    /**
     * Load the mapping information for this metadata.
     */
    protected ClassMappingInfo getMappingInfo(ClassMetaData meta) {
        MappingInfoRepository repos = getMappingInfoRepository();
        ClassMappingInfo info = repos.getMappingInfo(meta.getDescribedType(),
            false);
        if (info != null)
            return info;

        // a factory that reads everything in a single operation is only
        // asked to read once
        MappingFactory factory = _conf.getMappingFactoryInstance();
        // Reads when nothing has been read yet or when the factory reads per class; a
        // single-operation factory is asked only once.
        if (!_readMapping || !factory.isSingleOperation())
            factory.readMapping(meta, repos);
        _readMapping = true;
        // May still be null if the factory had nothing for this type.
        return repos.getMappingInfo(meta.getDescribedType(), false);
    }

    public void clear() {
        // The cache is emptied before the delegate so cached mappings are detached from this
        // repository first.
        clearCache();
        super.clear();
        if (_info != null)
            _info.clear();
        _schema = null;
        _readMapping = false;
    }

    protected void clearCache() {
        // Each cached mapping is unbound from this repository before the maps are emptied.
        for (Iterator itr = _mappings.values().iterator(); itr.hasNext();)
            ((ClassMapping) itr.next()).setRepository(null);
        _mappings.clear();
        _impls.clear();
    }

    private ClassMapping getFromCache(Class cls) {
        return (ClassMapping) _mappings.get(cls);
    }

    private void addToCache(ClassMapping mapping) {
        if (mapping != null) {
            // Binds the mapping to this repository; a mapping with the same described type
            // replaces the earlier entry.
            mapping.setRepository(this);
            _mappings.put(mapping.getDescribedType(), mapping);
        }
    }

    protected boolean removeFromCache(Class cls) {
        if (cls == null)
            return false;

        // Only the implementation array keyed by this class is dropped; arrays under other keys
        // that include it stay until their length no longer matches.
        _impls.remove(cls);
        ClassMapping mapping = (ClassMapping) _mappings.remove(cls);
        if (mapping != null) {
            mapping.setRepository(null);
            return true;
        }
        return false;
    }
}
