/*
 * Layers JDBC mapping data over a wrapped ClassMetaData delegate, turning each field metadata into
 * a FieldMapping on first request and caching it in _mappedMap. resolve() must run before most
 * accessors, which check it through assertResolved. It builds the arrays of all fields,
 * default-fetch-group fields and non-virtual mapped fields, a column-to-joinable-field index and
 * the sequence factory. Adding or removing a declared field clears part of these caches until the
 * next resolve(). Object ids are read from a Result either from the single datastore key column or
 * from the values of the primary key fields, found through the joinable index. Names, indexing,
 * delete actions, sequence factory and auto-increment are kept as string extensions, and the
 * insert, update, delete and load entry points here do nothing.
 */
package kodo.jdbc.meta;

import com.belridex.conf.PluginValue;
import com.belridex.rop.ResultObjectProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jdo.JDOHelper;
import javax.jdo.spi.StateManager;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.schema.SimpleSequenceFactory;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingClassMetaData;
import kodo.meta.ExtensionsImpl;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.JDOState;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.ApplicationIds;
import kodo.util.FatalException;
import kodo.util.FatalUserException;
import kodo.util.Id;

import serp.util.Localizer;

/**
 * Base class for actual class mapping implementations.
 *
 * @nojavadoc
 * @see ClassMapping
 * @see MappingInfo
 */
public abstract class AbstractClassMapping
    extends DelegatingClassMetaData
    implements ClassMapping, Mapping {

    /**
     * Configuration key of the sequence factory plugin value; resolve() clones that value when a
     * class names its own plugin.
     */
    private static final String SEQUENCE_FACTORY_PROP =
        "kodo.jdbc.SequenceFactory";

    /**
     * The Class object passed to the Localizer is loaded once through loadClass and kept in the
     * static abstractClassMappingClass field.
     */
    private static final Localizer _loc = Localizer.forPackage
        (AbstractClassMapping.abstractClassMappingClass == null
            ? (AbstractClassMapping.abstractClassMappingClass =
            loadClass("kodo.jdbc.meta.AbstractClassMapping"))
            : AbstractClassMapping.abstractClassMappingClass);

    /**
     * Set by setRepository; resolve() throws while it is still null.
     */
    private MappingRepository _repos = null;
    /**
     * True once this mapping's own resolve() has run; invalidateResolve() sets it back to false.
     */
    private boolean _resolved = false;
    private ClassMappingInfo _info = null;
    /**
     * Cache from field metadata to its FieldMapping, filled by addDeclaredField and
     * getFieldMapping(FieldMetaData) and emptied per field by removeDeclaredField; as a TreeMap
     * its keys follow their natural ordering.
     */
    private final Map _mappedMap = new TreeMap();
    private ClassMapping _superMapping = null;
    /**
     * Rebuilt by getPCSubclassMappings whenever the delegate reports a different number of
     * subclasses.
     */
    private ClassMapping[] _subMappings = null;
    private ClassMapping[] _nonVirtualMappings = null;
    /**
     * All fields, inherited ones included, placed by field index; while it is set,
     * getFieldMapping(FieldMetaData) reads straight from it.
     */
    private FieldMapping[] _allFields = null;
    private FieldMapping[] _fields = null;
    private FieldMapping[] _pkFields = null;
    private FieldMapping[] _allDFGFields = null;
    private FieldMapping[] _mappedFields = null;
    /**
     * Column to joinable field mapping, rebuilt on each resolve() and read by getJoinableMapping.
     */
    private Map _joinFields = null;
    private SequenceFactory _seqFactory = null;

    public AbstractClassMapping(ClassMetaData meta) {
        super(meta);
    }

    /**
     * Only validates the info attributes; the adapt flag is not used here.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        Mappings.validateMappingInfoAttributes(this, info);
    }

    /**
     * The repository must already be set, since the configured mapping factory is reached through
     * it to add its own keys after the ClassMapping keys.
     */
    public void addExtensionKeys(Collection exts) {
        super.addExtensionKeys(exts);
        exts.addAll(Arrays.asList(ClassMapping.EXTENSION_KEYS));

        ((JDBCConfiguration) _repos.getConfiguration())
            .getMappingFactoryInstance().addExtensionKeys(exts, this);
    }

    public void addMappingInfoAttributes(Collection attrs) {
    }

    public MappingRepository getMappingRepository() {
        return _repos;
    }

    public ClassMappingInfo getMappingInfo() {
        return _info;
    }

    public void setMappingInfo(ClassMappingInfo info) {
        _info = info;
    }


    //////////////////////////////////////////////////
    // ClassMapping implementation
    //////////////////////////////////////////////////

    public abstract boolean isVirtualMapping();

    /**
     * A non-virtual mapping answers with itself alone. A virtual one takes its subclass mappings,
     * drops nulls and virtual ones, and then drops any mapping whose nearest non-virtual
     * superclass is also present, so only the topmost non-virtual subclasses remain. For example,
     * if the list holds B and C and C's nearest non-virtual superclass is B, the result is just
     * {B}.
     */
    public ClassMapping[] getNonVirtualMappings() {
        if (!isVirtualMapping()) {
            if (_nonVirtualMappings == null) {
                _nonVirtualMappings = new ClassMapping[]{this};
            }
            return _nonVirtualMappings;
        }
        synchronized (this) {
            // The old length is read before getPCSubclassMappings may rebuild _subMappings, so a
            // change in the number of subclasses forces the set to be recomputed.
            int len = (_subMappings == null) ? 0
                : _subMappings.length;
            ClassMapping[] subs = getPCSubclassMappings();
            if (_nonVirtualMappings == null || len != subs.length) {
                Collection mappings = new ArrayList
                    (Arrays.asList(subs));
                while (mappings.remove(null));
                // The TreeSet removes duplicates and sorts, so ClassMapping instances must be
                // mutually comparable.
                mappings = new TreeSet(mappings);

                // remove the virtual mappings
                Iterator itr = mappings.iterator();
                while (itr.hasNext()) {
                    if (((ClassMapping) itr.next()).isVirtualMapping()) {
                        itr.remove();
                    }
                }

                // only keep mappings whose non-virtual superclass is not
                // already included
                List clear = null;
                Iterator itr2 = mappings.iterator();
                while (itr2.hasNext()) {
                    ClassMapping map = (ClassMapping) itr2.next();
                    ClassMapping sup =
                        map.getNonVirtualPCSuperclassMapping();
                    if (sup != null && mappings.contains(sup)) {
                        if (clear == null) {
                            clear = new ArrayList();
                        }
                        clear.add(map);
                    }
                }
                if (clear != null) {
                    mappings.removeAll(clear);
                }

                _nonVirtualMappings = (ClassMapping[]) mappings.toArray
                    (new ClassMapping[mappings.size()]);
            }
            return _nonVirtualMappings;
        }
    }

    public abstract void joinSuperclass(Joins joins);

    public abstract boolean isPrimaryKeyObjectId(boolean fieldsOnly);

    public abstract Column[] getPrimaryKeyColumns();

    public FieldMapping getEmbeddingMapping() {
        return null;
    }

    /**
     * Works before resolve() only for the datastore key column, which returns null because no
     * field maps it. Any other column is looked up in this class's index, then along the
     * superclass chain, and a FatalUserException is thrown if no class in the chain claims it.
     */
    public JoinableMapping getJoinableMapping(Column col) {
        // if col is Id type pk then it belongs to this class and 
        // has no embedding mapping
        if (getIdentityType() == ClassMetaData.ID_DATASTORE &&
            col == getPrimaryKeyColumns()[0]) {
            return null;
        }

        assertResolved();
        JoinableMapping join = (JoinableMapping) _joinFields.get(col);
        if (join != null) {
            return join;
        }

        if (_superMapping != null) {
            return _superMapping.getJoinableMapping(col);
        }
        throw new FatalUserException(_loc.get
            ("bad-joinable", col.getFullName(), this));
    }

    /**
     * When this class's own fields do not form the id, the superclass mapping builds it. With a
     * datastore id, the long is read from the key column, or from the foreign key column joined to
     * it when fk is given. The id is then typed by the topmost non-virtual superclass, so ids of
     * subclass rows share the root's type, and an SQL NULL yields a null id.
     */
    public Object getObjectId(Result res, ForeignKey fk)
        throws SQLException {
        if (!isPrimaryKeyObjectId(true)) {
            return getPCSuperclassMapping().getObjectId(res, fk);
        }

        Column[] pks = getPrimaryKeyColumns();
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            Column col = (fk == null) ? pks[0] : fk.getColumn(pks[0]);
            long id = res.getLong(col);
            if (res.wasNull()) {
                return null;
            }

            ClassMapping sup = this;
            while (sup.getNonVirtualPCSuperclassMapping() != null) {
                sup = sup.getNonVirtualPCSuperclassMapping();
            }
            return new Id(id, sup.getDescribedType());
        } else {
            // One slot per primary key field, filled in key-index order. Several columns of the
            // same field fill its slot only once. For example, if columns 0 and 1 both belong to
            // the field at key index 1, column 0 fills vals[1] and column 1 is skipped. Any null
            // field value makes the whole id null.
            Object[] vals = new Object[getPrimaryKeyFieldMappings().length];
            JoinableMapping join;
            int pkIdx;
            for (int i = 0; i < pks.length; i++) {
                join = getJoinableMapping(pks[i]);
                pkIdx = join.getFieldMapping().getPrimaryKeyIndex();
                if (vals[pkIdx] == null) {
                    vals[pkIdx] = join.getJoinValue(res, join.getColumns(),
                        fk);
                    if (vals[pkIdx] == null) {
                        return null;
                    }
                }
            }
            return ApplicationIds.fromPKValues(vals, this);
        }
    }

    /**
     * The dictionary reads the generated key from the connection. For the datastore key column (no
     * joinable mapping), the state manager gets a new transactional Id with that key, keeping the
     * existing id's type. Any other column lets the owning field mapping store the value.
     */
    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        Connection conn)
        throws SQLException {
        long autoInc = getDBDictionary().getGeneratedKey(col, conn);
        JoinableMapping jm = getJoinableMapping(col);
        if (jm == null) {
            Id oid = (Id) ((StateManager) sm).
                getObjectId(sm.getPersistenceCapable());
            sm.setTransactionalObjectId(new Id(autoInc, oid.type));
        } else {
            jm.setAutoIncrementValue(sm, col, autoInc);
        }
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
    }

    /**
     * Returns a single value for one column and an Object[] for several. If the object has no Kodo
     * persistence manager or state manager, the result is null or an array of nulls. The datastore
     * key column yields the id's long as a Long. Any other column fetches the field value by index
     * and lets the joinable mapping turn it into that column's value.
     */
    public Object getDataStoreValue(Object obj, Column[] cols) {
        Object ret = (cols.length == 1) ? null : new Object[cols.length];
        KodoPersistenceManager pm = (KodoPersistenceManager)
            JDOHelper.getPersistenceManager(obj);
        KodoStateManager sm = (pm == null) ? null : pm.getStateManager(obj);
        if (sm == null) {
            return ret;
        }

        JoinableMapping join;
        Object val;
        for (int i = 0; i < cols.length; i++) {
            join = getJoinableMapping(cols[i]);
            if (join == null) {
                val = new Long(((Id) sm.getObjectId(true, true)).id);
            } else {
                val = sm.fetch(join.getFieldMapping().getIndex());
                val = join.getJoinValue(val, cols[i]);
            }

            if (cols.length == 1) {
                ret = val;
            } else {
                ((Object[]) ret)[i] = val;
            }
        }
        return ret;
    }


    //////////////////////////////////////////////////
    // Mapping implementation
    //////////////////////////////////////////////////

    public Boolean isCustomInsert(KodoStateManager sm) {
        // isCustomInsert, isCustomUpdate and isCustomDelete all return FALSE whatever the state
        // manager.
        return Boolean.FALSE;
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * insert, update and delete with a JDBCStoreManager are empty here; the RowManager overloads
     * below are abstract.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public ResultObjectProvider load(JDBCStoreManager store, boolean subs,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Provides no result provider; the two boolean load overloads below return false without
        // loading anything.
        return null;
    }

    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDOState state, JDBCFetchConfiguration fetch)
        throws SQLException, ClassNotFoundException {
        return false;
    }

    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        return false;
    }

    /**
     * Return the DBDictionary for our repository.
     */
    public DBDictionary getDBDictionary() {
        // Needs the repository to be set, since the configuration is reached through it.
        JDBCConfiguration conf = (JDBCConfiguration) _repos.getConfiguration();
        return conf.getDBDictionaryInstance();
    }

    public String getClassMappingName() {
        return getStringExtension("jdbc-class-map-name");
    }

    /**
     * The old extension is removed first, so passing null clears the name instead of storing it;
     * the other setters below follow the same pattern.
     */
    public void setClassMappingName(String map) {
        removeExtension("jdbc-class-map-name");
        if (map != null) {
            addExtension("jdbc-class-map-name", map);
        }
    }

    public String getVersionIndicatorName() {
        return getStringExtension("jdbc-version-ind-name");
    }

    public void setVersionIndicatorName(String ind) {
        removeExtension("jdbc-version-ind-name");
        if (ind != null) {
            addExtension("jdbc-version-ind-name", ind);
        }
    }

    public String getClassIndicatorName() {
        return getStringExtension("jdbc-class-ind-name");
    }

    public void setClassIndicatorName(String ind) {
        removeExtension("jdbc-class-ind-name");
        if (ind != null) {
            addExtension("jdbc-class-ind-name", ind);
        }
    }

    public int getVersionIndicatorIndexed() {
        // The constant is parsed from the string extension; when the extension is absent, null is
        // what gets parsed.
        return Mappings.getIndexedConstant
            (getStringExtension("jdbc-version-ind-indexed"));
    }

    public void setVersionIndicatorIndexed(int idx) {
        removeExtension("jdbc-version-ind-indexed");
        // DEFAULT is not stored: the extension is dropped.
        if (idx != Mappings.DEFAULT) {
            addExtension("jdbc-version-ind-indexed",
                Mappings.getIndexedConstant(idx));
        }
    }

    public int getClassIndicatorIndexed() {
        return Mappings.getIndexedConstant
            (getStringExtension("jdbc-class-ind-indexed"));
    }

    /**
     * As with the version indicator, DEFAULT removes the extension instead of storing it.
     */
    public void setClassIndicatorIndexed(int idx) {
        removeExtension("jdbc-class-ind-indexed");
        if (idx != Mappings.DEFAULT) {
            addExtension("jdbc-class-ind-indexed",
                Mappings.getIndexedConstant(idx));
        }
    }

    public int getRefDeleteAction() {
        return Mappings.getDeleteActionConstant(getStringExtension
            ("jdbc-ref-delete-action"));
    }

    public boolean isRefDeleteActionDeferred() {
        return Mappings.isDeleteActionDeferred(getStringExtension
            ("jdbc-ref-delete-action"));
    }

    /**
     * An action of 0 clears the extension and ignores deferred. Any other action is stored with
     * the deferred flag as one string, which getRefDeleteAction and isRefDeleteActionDeferred each
     * parse back.
     */
    public void setRefDeleteAction(int action, boolean deferred) {
        removeExtension("jdbc-ref-delete-action");
        if (action != 0) {
            String str = Mappings.getDeleteActionConstant(action, deferred);
            addExtension("jdbc-ref-delete-action", str);
        }
    }

    /**
     * The plugin string that resolve() uses, when the class has no non-virtual superclass, to
     * build a factory of its own.
     */
    public String getSequenceFactory() {
        return getStringExtension("jdbc-sequence-factory");
    }

    public void setSequenceFactory(String plugin) {
        removeExtension("jdbc-sequence-factory");
        if (plugin != null) {
            addExtension("jdbc-sequence-factory", plugin);
        }
    }

    /**
     * Needs resolve(). The result may be null, for example for application identity with no plugin
     * named, or when there are no key columns.
     */
    public SequenceFactory getSequenceFactoryInstance() {
        assertResolved();
        return _seqFactory;
    }

    public boolean isAutoIncrement() {
        return getBooleanExtension("jdbc-auto-increment");
    }

    /**
     * Only true is stored; false removes the extension.
     */
    public void setAutoIncrement(boolean autoInc) {
        removeExtension("jdbc-auto-increment");
        if (autoInc) {
            addExtension("jdbc-auto-increment", "true");
        }
    }

    public abstract void setClassIndicator(ClassIndicator ind);

    public abstract ClassIndicator getClassIndicator();

    public abstract void setVersionIndicator(VersionIndicator ind);

    public abstract VersionIndicator getVersionIndicator();

    public abstract void delete(KodoStateManager sm, RowManager rowMgr)
        throws SQLException;

    public abstract void update(KodoStateManager sm, RowManager rowMgr)
        throws SQLException;

    public abstract void insert(KodoStateManager sm, RowManager rowMgr)
        throws SQLException;


    //////////////////////////////////////////////
    // DelegatingClassMetaData overrides
    //////////////////////////////////////////////

    public JDOMetaDataRepository getRepository() {
        // Answers with the mapping repository itself, while the delegate holds that repository's
        // own delegate.
        return _repos;
    }

    public ClassMetaData getMetaData() {
        return getDelegate();
    }

    public void setRepository(JDOMetaDataRepository repos) {
        // The cast requires a MappingRepository; the delegate is given the underlying repository
        // so both layers stay consistent.
        _repos = (MappingRepository) repos;
        if (_repos != null) {
            super.setRepository(_repos.getDelegate());
        } else {
            super.setRepository(null);
        }
    }

    public ClassMetaData getPCSuperclassMetaData() {
        return getPCSuperclassMapping();
    }

    public ClassMapping getPCSuperclassMapping() {
        return _superMapping;
    }

    /**
     * Walks up past virtual superclass mappings and returns null when every ancestor is virtual or
     * there is none.
     */
    public ClassMapping getNonVirtualPCSuperclassMapping() {
        if (_superMapping == null) {
            return null;
        }
        if (!_superMapping.isVirtualMapping()) {
            return _superMapping;
        }
        return _superMapping.getNonVirtualPCSuperclassMapping();
    }

    public void setPCSuperclassMetaData(ClassMetaData meta) {
        setPCSuperclassMapping((ClassMapping) meta);
    }

    public void setPCSuperclassMapping(ClassMapping superMapping) {
        // Also passes the superclass's underlying metadata to the delegate, so the mapping and
        // metadata hierarchies match.
        _superMapping = superMapping;
        super.setPCSuperclassMetaData(superMapping == null ? null
            : superMapping.getMetaData());
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        return getPCSubclassMappings();
    }

    /**
     * Needs resolve(). The cached array is rebuilt only when the delegate's subclass count
     * changes, with each entry fetched from the repository through getMapping(meta, true), and the
     * same array is handed back on each call.
     */
    public ClassMapping[] getPCSubclassMappings() {
        assertResolved();
        ClassMetaData[] metas = super.getPCSubclassMetaDatas();
        synchronized (this) {
            if (_subMappings == null || _subMappings.length != metas.length) {
                _subMappings = new ClassMapping[metas.length];
                for (int i = 0; i < metas.length; i++) {
                    _subMappings[i] = _repos.getMapping(metas[i], true);
                }
            }
        }
        return _subMappings;
    }

    public FieldMetaData[] getFields() {
        return getFieldMappings();
    }

    /**
     * Needs resolve(); the array is indexed by absolute field index.
     */
    public FieldMapping[] getFieldMappings() {
        assertResolved();
        return _allFields;
    }

    public FieldMetaData[] getDeclaredFields() {
        return getDeclaredFieldMappings();
    }

    /**
     * Built lazily without resolve() and cleared by invalidateResolve; getPrimaryKeyFieldMappings
     * caches the same way.
     */
    public FieldMapping[] getDeclaredFieldMappings() {
        if (_fields == null) {
            _fields = getMappings(super.getDeclaredFields());
        }
        return _fields;
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return getPrimaryKeyFieldMappings();
    }

    public FieldMapping[] getPrimaryKeyFieldMappings() {
        if (_pkFields == null) {
            _pkFields = getMappings(super.getPrimaryKeyFields());
        }
        return _pkFields;
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        return getDefaultFetchGroupFieldMappings();
    }

    public FieldMapping[] getDefaultFetchGroupFieldMappings() {
        assertResolved();
        return _allDFGFields;
    }

    /**
     * Holds only the non-virtual mappings among those cached in _mappedMap when resolve() last
     * ran.
     */
    public FieldMapping[] getMappedFieldMappings() {
        assertResolved();
        return _mappedFields;
    }

    public FieldMetaData getField(int index) {
        return getFieldMapping(index);
    }

    public FieldMapping getFieldMapping(int index) {
        // The delegate finds the metadata by index, and the mapping lookup returns null if the
        // delegate does.
        return getFieldMapping(super.getField(index));
    }

    public FieldMetaData getDeclaredField(int index) {
        return getDeclaredFieldMapping(index);
    }

    public FieldMapping getDeclaredFieldMapping(int index) {
        return getFieldMapping(super.getDeclaredField(index));
    }

    public FieldMetaData getField(String name) {
        return getFieldMapping(name);
    }

    public FieldMapping getFieldMapping(String name) {
        return getFieldMapping(super.getField(name));
    }

    public FieldMetaData getDeclaredField(String name) {
        return getDeclaredFieldMapping(name);
    }

    public FieldMapping getDeclaredFieldMapping(String name) {
        return getFieldMapping(super.getDeclaredField(name));
    }

    /**
     * The argument must be a FieldMapping. Its mapping is cached under its metadata and only the
     * raw metadata is handed to the delegate. Caches are cleared first, so the new field shows up
     * after the next resolve().
     */
    public void addDeclaredField(FieldMetaData field) {
        invalidateResolve();
        FieldMapping fm = (FieldMapping) field;
        fm.setOwner(this);
        _mappedMap.put(fm.getMetaData(), fm);
        super.addDeclaredField(fm.getMetaData());
    }

    public boolean removeDeclaredField(FieldMetaData field) {
        FieldMapping fm = (FieldMapping) field;
        // A null field, or one the delegate did not hold, returns false and leaves the caches
        // untouched.
        if (fm != null && super.removeDeclaredField(fm.getMetaData())) {
            invalidateResolve();
            _mappedMap.remove(fm.getMetaData());
            return true;
        }
        return false;
    }

    public boolean isResolved() {
        return _resolved;
    }

    /**
     * _allDFGFields and _joinFields are left in place and are replaced on the next
     * resolve.
     */
    public void invalidateResolve() {
        // The subclass arrays and the sequence factory are also kept. With _allFields cleared,
        // field lookups go back through _mappedMap.
        _allFields = null;
        _fields = null;
        _pkFields = null;
        _resolved = false;
        _mappedFields = null;
    }

    /**
     * The delegate is resolved first; a mapping already resolved then returns at once.
     */
    public void resolve() {
        if (!super.isResolved()) {
            super.resolve();
        }
        if (_resolved) {
            return;
        }

        if (_repos == null) {
            throw new FatalException(_loc.get("no-repos", getDescribedType()));
        }
        // The flag is set before the caches are built, so a re-entrant resolve() returns at once
        // and assertResolved checks made during the build do not throw.
        _resolved = true;

        // resolve all known field mappings
        getPrimaryKeyFieldMappings();
        getDeclaredFieldMappings();
        _allDFGFields = getMappings(super.getDefaultFetchGroupFields());
        // A subclass maps every field, inherited ones included, by walking the delegate's full
        // list. A root class uses its declared fields as all fields. Field lookups by metadata
        // then read _allFields[fmd.getIndex()], so index must equal position.
        if (_superMapping != null) {
            _allFields = getMappings(super.getFields());
        } else {
            _allFields = _fields;
        }

        // cache all non-virtual mappings we've seen for quick access
        List mapped = new ArrayList(_mappedMap.size());
        FieldMapping mapping;
        for (Iterator itr = _mappedMap.values().iterator(); itr.hasNext();) {
            mapping = (FieldMapping) itr.next();
            if (!(mapping instanceof VirtualFieldMapping)) {
                mapped.add(mapping);
            }
        }
        _mappedFields = (FieldMapping[]) mapped.toArray
            (new FieldMapping[mapped.size()]);

        // cache all joinable mappings for quick access
        _joinFields = new HashMap();
        Column[] cols;
        JoinableMapping existingJoin;
        for (int i = 0; i < _allFields.length; i++) {
            if (!(_allFields[i] instanceof JoinableMapping)) {
                continue;
            }
            cols = _allFields[i].getColumns();

            for (int j = 0; j < cols.length; j++) {
                // if col is Id type pk then it belongs to this class and has
                // no embedding mapping
                if (getIdentityType() == ClassMetaData.ID_DATASTORE &&
                    (getPrimaryKeyColumns().length == 0 ||
                        cols[j] == getPrimaryKeyColumns()[0])) {
                    continue;
                }

                // don't replace pk fields
                existingJoin = (JoinableMapping) _joinFields.get(cols[j]);
                if (existingJoin != null &&
                    existingJoin.getFieldMapping().isPrimaryKey()) {
                    continue;
                }

                _joinFields.put(cols[j], _allFields[i]);
            }
        }

        // use the sequence factory of the non-virtual superclass if any;
        // otherwise a simple factory for auto-increment columns, or the
        // configured one
        String seqPlugin = getSequenceFactory();
        JDBCConfiguration conf = (JDBCConfiguration) _repos.getConfiguration();
        // A class with a non-virtual superclass shares its factory, which needs that superclass
        // resolved, since getSequenceFactoryInstance asserts it.
        if (getNonVirtualPCSuperclassMapping() != null) {
            _seqFactory = getNonVirtualPCSuperclassMapping().
                getSequenceFactoryInstance();
        } else if (getIdentityType() == ClassMetaData.ID_DATASTORE ||
            seqPlugin != null) {
            cols = getPrimaryKeyColumns();
            // An auto-increment first key column always gets a SimpleSequenceFactory, whatever
            // plugin is named. With no key columns, _seqFactory keeps its previous value.
            if (cols.length > 0 && cols[0].isAutoIncrement()) {
                _seqFactory = new SimpleSequenceFactory();
            } else if (cols.length > 0) {
                if (seqPlugin != null) {
                    // The configured value is cloned, so setting this class's plugin string leaves
                    // the configuration's own value unchanged.
                    PluginValue pv = (PluginValue) conf.getValue(
                        SEQUENCE_FACTORY_PROP).clone();
                    pv.setProperty("jdbc-sequence-factory");
                    pv.setString(seqPlugin);
                    // The SequenceFactory Class is loaded once through loadClass and cached in
                    // sequenceFactoryClass.
                    _seqFactory = (SequenceFactory) pv.instantiate
                        ((sequenceFactoryClass == null
                            ? (sequenceFactoryClass = loadClass
                            ("kodo.jdbc.schema.SequenceFactory"))
                            : sequenceFactoryClass), conf);
                } else {
                    _seqFactory = conf.getSequenceFactoryInstance();
                }
            }
        }

        // Extension keys are checked only when the repository asks for it, with findings going to
        // the metadata log.
        if (_repos.getValidateExtensionKeys()) {
            ExtensionsImpl.validateExtensionKeys(this,
                conf.getLog("kodo.MetaData"), false);
        }
    }

    /**
     * Assert that we've been resolved.
     */
    protected void assertResolved() {
        // The message names this mapping.
        if (!_resolved) {
            throw new FatalUserException(_loc.get("resolve-required", this));
        }
    }

    /**
     * Return all {@link FieldMapping}s for the given field metadatas.
     */
    private FieldMapping[] getMappings(FieldMetaData[] fmds) {
        // Keeps the order and length of the input; a null metadata gives a null entry.
        FieldMapping[] mappings = new FieldMapping[fmds.length];
        for (int i = 0; i < fmds.length; i++) {
            mappings[i] = getFieldMapping(fmds[i]);
        }
        return mappings;
    }

    /**
     * Returns the {@link FieldMapping} for the given field.  If the
     * mapping is not created yet, it will be.
     */
    public FieldMapping getFieldMapping(FieldMetaData fmd) {
        // Lookup order is: the resolved array by index, then the cache, then a new mapping. An
        // inherited field takes the superclass's mapping as is unless it is virtual. A virtual one
        // is replaced here by a new mapping that keeps the same declaring owner but has this class
        // as non-virtual owner. Only newly built mappings are cached.
        if (fmd == null) {
            return null;
        }
        if (_allFields != null) {
            return _allFields[fmd.getIndex()];
        }
        FieldMapping mapping = (FieldMapping) _mappedMap.get(fmd);
        if (mapping != null) {
            return mapping;
        }
        if (fmd.getOwner() != getDelegate()) {
            mapping = _superMapping.getFieldMapping(fmd);
            if (!(mapping instanceof VirtualFieldMapping)) {
                return mapping;
            }
            mapping = getFieldMapping(fmd, mapping.getOwnerMapping());
        } else {
            mapping = getFieldMapping(fmd, this);
        }

        _mappedMap.put(fmd, mapping);
        return mapping;
    }

    /**
     * Return the field mapping for the given field, whose owner is the
     * specified type.
     */
    private FieldMapping getFieldMapping(FieldMetaData fmd,
        ClassMapping decOwner) {
        // A mapping from the subclass hook gets its owners set here; otherwise the repository
        // builds it with the same declaring and non-virtual owners.
        FieldMapping mapping = createDefaultFieldMapping(fmd);
        if (mapping != null) {
            mapping.setOwner(decOwner);
            mapping.setNonVirtualOwner(this);
        } else {
            if (_repos == null) {
                throw new FatalUserException(_loc.get("no-repos", fmd));
            }
            mapping = _repos.getFieldMapping(fmd, decOwner, this);
        }
        return mapping;
    }

    /**
     * Return a default mapping for the given field metadata, if the
     * data exists in this mapping itself, or null to have a mapping created
     * by the repository.
     */
    protected FieldMapping createDefaultFieldMapping(FieldMetaData fmd) {
        return null;
    }

    /**
     * The checked ClassNotFoundException becomes a NoClassDefFoundError, so static field
     * initializers can call this without a try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Class objects cached on first use by loadClass callers: the Localizer setup and resolve().
     */
    static Class abstractClassMappingClass;
    static Class sequenceFactoryClass;
}
