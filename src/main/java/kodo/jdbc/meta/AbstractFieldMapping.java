/*
 * Supplies the shared base for JDBC field mappings: it wraps a field's metadata by delegation,
 * leaves schema mapping, loading, selecting and row writes to subclasses, and gives no-op or
 * constant defaults for the optional hooks. Mapping options such as column sizes, index flags,
 * delete actions and auto-increment are kept as string extensions on the field. Each setter
 * removes the old key and adds a new one only for a non-default value. Related class mappings for
 * the type, element, key, their declared forms and the inverse owner are looked up lazily from the
 * owner's mapping repository and cached. resolve fills these caches, and invalidateResolve clears
 * part of them along with the owner's resolved state; the owner must be set before any of these
 * lookups.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingFieldMetaData;
import kodo.meta.ExtensionsImpl;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalException;

import serp.util.Localizer;

public abstract class AbstractFieldMapping 
    extends DelegatingFieldMetaData 
    implements Mapping, JDBCTypes, FieldMapping {

    /**
     * Supplies localized messages, such as the "no-repos" text that assertRepository throws.
     */
    private static final Localizer _loc = Localizer.forPackage(AbstractFieldMapping.class);

    /**
     * Set only through setOwner, and the only route to the mapping repository; while it is null,
     * getMappingRepository fails with a NullPointerException and assertRepository throws a
     * FatalException.
     */
    private ClassMapping _owner = null;
    /**
     * Optional owner whose table backs this field; getNonVirtualOwner falls back to _owner while
     * this is null.
     */
    private ClassMapping _nonVirtualOwner = null;
    /**
     * Lazy caches for the related mappings; null means either not looked up yet or that the
     * matching type code is not PC.
     */
    private ClassMapping _typeMapping = null;
    private ClassMapping _decTypeMapping = null;
    private ClassMapping _elementMapping = null;
    private ClassMapping _decElementMapping = null;
    private ClassMapping _keyMapping = null;
    private ClassMapping _decKeyMapping = null;
    /**
     * Uses this object as a sentinel for "not looked up yet", so a lookup that finds no inverse
     * can be cached as null and is not repeated.
     */
    private FieldMapping _inverseMapping = this;
    /**
     * Tracks this wrapper's own resolution, separately from the delegate's isResolved.
     */
    private boolean _resolved = false;

    public AbstractFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public MappingRepository getMappingRepository() {
        // Does not check the owner, unlike assertRepository, so calling this before setOwner
        // throws a NullPointerException.
        return _owner.getMappingRepository();
    }

    public Column[] getKeyColumns() {
        // Default for mappings that have no key columns.
        return Mappings.EMPTY_COLUMNS;
    }

    abstract public Column[] getColumns();

    abstract public Table getTable();

    abstract public boolean map();

    abstract public void refSchemaComponents();

    public boolean containsSelectTables(Select sel) {
        // True only when the table from the subclass's getTable is already among the select's
        // tables.
        return sel.getSelectedTables().contains(getTable());
    }

    abstract public void appendIsNotNull(SQLBuffer sql, Joins joins);

    abstract public void appendIsNull(SQLBuffer sql, Joins joins);

    abstract public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException;

    abstract public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException;

    abstract public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException;

    abstract public void update(KodoStateManager sm, RowManager rm)
        throws SQLException;

    abstract public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException;

    abstract public void toMappingInfo(MappingInfo info);

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Only validates the attributes; the adapt flag is not used here.
        Mappings.validateMappingInfoAttributes(this, info);
    }

    public void addExtensionKeys(Collection exts) {
        super.addExtensionKeys(exts);
        // Adds FieldMapping's own keys on top of the delegate's, and only then lets the configured
        // mapping factory add more, so the factory receives the already extended collection.
        exts.addAll(Arrays.asList(FieldMapping.EXTENSION_KEYS));
        // The repository configuration must be a JDBCConfiguration, or this cast throws
        // ClassCastException.
        JDBCConfiguration conf = (JDBCConfiguration) getMappingRepository().getConfiguration();
        conf.getMappingFactoryInstance().addExtensionKeys(exts, this);
    }

    public void addMappingInfoAttributes(Collection attrs) {
    }

    public boolean supportsTwoPartSelect() {
        // By default this mapping does not support a two-part select.
        return false;
    }

    abstract public int select(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eager);

    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
    }

    abstract public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException;

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        // Every isCustom* default reports FALSE, and the matching JDBCStoreManager overloads below
        // do nothing.
        return Boolean.FALSE;
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * These store-manager overloads are no-ops unless a subclass overrides them.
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

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public Object getDataStoreValue(Object val) {
        // Identity by default: the field value is already its data store value.
        return val;
    }

    public Object getKeyDataStoreValue(Object val) {
        return val;
    }

    public void appendIsEmpty(SQLBuffer sql, Joins joins) {
        // "1 <> 1" can never be true, so by default an is-empty test matches no rows.
        sql.append("1 <> 1");
    }

    /**
     * Each join method adds no joins by default.
     */
    public void join(Joins joins) {
    }

    public void joinKey(Joins joins) {
    }

    public void joinRelation(Joins joins) {
    }

    public void joinKeyRelation(Joins joins) {
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // By default there is no key projection to load, so the result is null.
        return null;
    }

    abstract public String getMappingType();

    protected DBDictionary getDBDictionary() {
        // Same cast as in addExtensionKeys; the dictionary comes from the owner's repository
        // configuration.
        JDBCConfiguration conf = (JDBCConfiguration) getMappingRepository().getConfiguration();
        return conf.getDBDictionaryInstance();
    }

    private MappingRepository assertRepository() {
        // Guards every lazy related-mapping lookup: it throws a FatalException naming the field
        // when either the owner or its repository is missing.
        if (_owner == null || _owner.getMappingRepository() == null)
            throw new FatalException(_loc.get("no-repos", getFullName()));
        return _owner.getMappingRepository();
    }

    protected Table assertTable(Table table) {
        // Mappings.invalidMapping builds the exception, and this line throws it when the subclass
        // has no table.
        if (table == null)
            throw Mappings.invalidMapping("no-table", this, AbstractFieldMapping.class);
        return table;
    }

    public String getFieldMappingName() {
        return getStringExtension("jdbc-field-map-name");
    }

    public void setFieldMappingName(String map) {
        // Removing first means that passing null clears the setting and a non-null value replaces
        // any old one.
        removeExtension("jdbc-field-map-name");
        if (map != null)
            addExtension("jdbc-field-map-name", map);
    }

    public int getSize() {
        return getIntExtension("jdbc-size");
    }

    public void setSize(int size) {
        removeExtension("jdbc-size");
        // A size of 0 removes the extension instead of storing "0".
        if (size != 0)
            addExtension("jdbc-size", String.valueOf(size));
    }

    public int getElementSize() {
        // Arrays and collections read the element key, maps read the value key, and any other type
        // code gives 0 without reading an extension.
        switch (getTypeCode()) {
            case JDOTypes.ARRAY :
            case JDOTypes.COLLECTION :
                return getIntExtension("jdbc-element-size");
            case JDOTypes.MAP :
                return getIntExtension("jdbc-value-size");
            default :
                return 0;
        }
    }

    public void setElementSize(int size) {
        // For type codes other than ARRAY, COLLECTION and MAP, nothing happens and any stored
        // extension stays.
        switch (getTypeCode()) {
            case JDOTypes.ARRAY :
            case JDOTypes.COLLECTION :
                removeExtension("jdbc-element-size");
                if (size != 0)
                    addExtension("jdbc-element-size", String.valueOf(size));
                break;
            case JDOTypes.MAP :
                removeExtension("jdbc-value-size");
                if (size != 0)
                    addExtension("jdbc-value-size", String.valueOf(size));
                break;
        }
    }

    public int getKeySize() {
        // Only maps have keys; every other type code reports 0.
        if (getTypeCode() == JDOTypes.MAP)
            return getIntExtension("jdbc-key-size");
        return 0;
    }

    public void setKeySize(int size) {
        if (getTypeCode() == JDOTypes.MAP) {
            removeExtension("jdbc-key-size");
            if (size != 0)
                addExtension("jdbc-key-size", String.valueOf(size));
        }
    }

    public int getIndexed() {
        // Mappings turns the stored string into an int constant.
        return Mappings
            .getIndexedConstant(getStringExtension("jdbc-indexed"));
    }

    public void setIndexed(int idx) {
        removeExtension("jdbc-indexed");
        // Passing Mappings.DEFAULT removes the extension; any other constant is stored in its
        // string form.
        if (idx != Mappings.DEFAULT)
            addExtension("jdbc-indexed", Mappings.getIndexedConstant(idx));
    }

    /**
     * Types with no elements return the constant FALSE without reading an extension.
     */
    public int getElementIndexed() {
        switch (getTypeCode()) {
            case JDOTypes.ARRAY :
            case JDOTypes.COLLECTION :
                return Mappings.getIndexedConstant(getStringExtension
                    ("jdbc-element-indexed"));
            case JDOTypes.MAP :
                // For a map, "element" settings are kept under the value key names.
                return Mappings.getIndexedConstant(getStringExtension
                    ("jdbc-value-indexed"));
            default :
                return Mappings.FALSE;
        }
    }

    public void setElementIndexed(int idx) {
        // Type codes other than ARRAY, COLLECTION and MAP leave the extensions unchanged.
        switch (getTypeCode()) {
            case JDOTypes.ARRAY :
            case JDOTypes.COLLECTION :
                removeExtension("jdbc-element-indexed");
                if (idx != Mappings.DEFAULT)
                    addExtension("jdbc-element-indexed",
                        Mappings.getIndexedConstant(idx));
                break;
            case JDOTypes.MAP :
                removeExtension("jdbc-value-indexed");
                if (idx != Mappings.DEFAULT)
                    addExtension("jdbc-value-indexed",
                        Mappings.getIndexedConstant(idx));
                break;
        }
    }

    public int getKeyIndexed() {
        // Only maps can have an index on their key; other type codes report FALSE.
        if (getTypeCode() == JDOTypes.MAP)
            return Mappings.getIndexedConstant(getStringExtension
                ("jdbc-key-indexed"));

        return Mappings.FALSE;
    }

    public void setKeyIndexed(int idx) {
        if (getTypeCode() == JDOTypes.MAP) {
            removeExtension("jdbc-key-indexed");
            if (idx != Mappings.DEFAULT)
                addExtension("jdbc-key-indexed",
                    Mappings.getIndexedConstant(idx));
        }
    }

    public int getRefIndexed() {
        // Not gated by type code; any field can carry a ref index setting.
        return Mappings.getIndexedConstant(getStringExtension
            ("jdbc-ref-indexed"));
    }

    public void setRefIndexed(int idx) {
        removeExtension("jdbc-ref-indexed");
        if (idx != Mappings.DEFAULT)
            addExtension("jdbc-ref-indexed", Mappings.getIndexedConstant(idx));
    }

    public int getDeleteAction() {
        // Only PC relation fields read the extension; every other type code reports ACTION_NONE.
        if (getTypeCode() == JDOTypes.PC)
            return Mappings.getDeleteActionConstant
                (getStringExtension("jdbc-delete-action"));
        return ForeignKey.ACTION_NONE;
    }

    public boolean isDeleteActionDeferred() {
        // Unlike getDeleteAction, this reads the extension for any type code.
        return Mappings.isDeleteActionDeferred
            (getStringExtension("jdbc-delete-action"));
    }

    public void setDeleteAction(int action, boolean deferred) {
        if (getTypeCode() == JDOTypes.PC) {
            removeExtension("jdbc-delete-action");
            // An action of 0 clears the setting and stores nothing.
            if (action != 0) {
                // The action and the deferred flag are encoded into one string, so the getter and
                // isDeleteActionDeferred both read the same key.
                String str = Mappings.getDeleteActionConstant
                    (action, deferred);
                addExtension("jdbc-delete-action", str);
            }
        }
    }

    public int getElementDeleteAction() {
        switch (getTypeCode()) {
            case JDOTypes.ARRAY :
            case JDOTypes.COLLECTION :
                return Mappings.getDeleteActionConstant
                    (getStringExtension("jdbc-element-delete-action"));
            case JDOTypes.MAP :
                return Mappings.getDeleteActionConstant
                    (getStringExtension("jdbc-value-delete-action"));
            default :
                return ForeignKey.ACTION_NONE;
        }
    }

    /**
     * For type codes other than ARRAY, COLLECTION and MAP, null is passed to
     * isDeleteActionDeferred.
     */
    public boolean isElementDeleteActionDeferred() {
        // Stays null for type codes that have no element extension.
        String str = null;
        switch (getTypeCode()) {
            case JDOTypes.ARRAY :
            case JDOTypes.COLLECTION :
                str = getStringExtension("jdbc-element-delete-action");
                break;
            case JDOTypes.MAP :
                str = getStringExtension("jdbc-value-delete-action");
                break;
        }
        return Mappings.isDeleteActionDeferred(str);
    }

    public void setElementDeleteAction(int action, boolean deferred) {
        // Arrays and collections write the element key and maps the value key; other type codes
        // change nothing.
        switch (getTypeCode()) {
            case JDOTypes.ARRAY :
            case JDOTypes.COLLECTION :
                removeExtension("jdbc-element-delete-action");
                if (action != 0) {
                    String str = Mappings.getDeleteActionConstant
                        (action, deferred);
                    addExtension("jdbc-element-delete-action", str);
                }
                break;
            case JDOTypes.MAP :
                removeExtension("jdbc-value-delete-action");
                if (action != 0) {
                    String str = Mappings.getDeleteActionConstant
                        (action, deferred);
                    addExtension("jdbc-value-delete-action", str);
                }
                break;
        }
    }

    public int getKeyDeleteAction() {
        // Key delete actions apply only to maps; other type codes report ACTION_NONE.
        if (getTypeCode() == JDOTypes.MAP)
            return Mappings.getDeleteActionConstant
                (getStringExtension("jdbc-key-delete-action"));
        return ForeignKey.ACTION_NONE;
    }

    public boolean isKeyDeleteActionDeferred() {
        // Reads the key extension for any type code, not only for maps.
        return Mappings.isDeleteActionDeferred
            (getStringExtension("jdbc-key-delete-action"));
    }

    public void setKeyDeleteAction(int action, boolean deferred) {
        if (getTypeCode() == JDOTypes.MAP) {
            removeExtension("jdbc-key-delete-action");
            if (action != 0) {
                String str = Mappings.getDeleteActionConstant
                    (action, deferred);
                addExtension("jdbc-key-delete-action", str);
            }
        }
    }

    public int getRefDeleteAction() {
        // Not gated by type code, unlike the field, element and key delete actions.
        return Mappings.getDeleteActionConstant
            (getStringExtension("jdbc-ref-delete-action"));
    }

    public boolean isRefDeleteActionDeferred() {
        return Mappings.isDeleteActionDeferred
            (getStringExtension("jdbc-ref-delete-action"));
    }

    public void setRefDeleteAction(int action, boolean deferred) {
        removeExtension("jdbc-ref-delete-action");
        // As with the other delete actions, 0 clears the setting.
        if (action != 0) {
            String str = Mappings.getDeleteActionConstant(action, deferred);
            addExtension("jdbc-ref-delete-action", str);
        }
    }

    public boolean isAutoIncrement() {
        return getBooleanExtension("jdbc-auto-increment");
    }

    public void setAutoIncrement(boolean autoInc) {
        removeExtension("jdbc-auto-increment");
        // Only true is stored; false leaves the extension removed.
        if (autoInc)
            addExtension("jdbc-auto-increment", "true");
    }

    /**
     * True when the related class has a virtual mapping or the relation code is PC_UNTYPED;
     * either way the relation is treated as a persistent object relation.
     */
    protected boolean isPCObjectRelation(ClassMapping relMap, int relCode) {
        // The virtual mapping check comes first, and a null relMap skips it and falls through to
        // the type code test.
        if (relMap != null && relMap.isVirtualMapping())
            return true;
        else if (relCode == JDOTypes.PC_UNTYPED)
            return true;
        return false;
    }

    public ClassMetaData getOwner() {
        // Returns the owner's class mapping rather than the delegate's plain metadata.
        return getOwnerMapping();
    }

    public FieldMetaData getMetaData() {
        // Returns the wrapped field metadata itself.
        return getDelegate();
    }

    public ClassMapping getOwnerMapping() {
        return _owner;
    }

    public void setOwner(ClassMetaData owner) {
        // The argument must be a ClassMapping or null; the delegate is given the mapping's plain
        // metadata, so this wrapper and its delegate hold different owner objects.
        _owner = (ClassMapping) owner;
        if (owner != null)
            super.setOwner(_owner.getMetaData());
        else
            super.setOwner(null);
    }
    public ClassMetaData getTypeMetaData() {
        // Returns the cached or newly looked-up mapping in place of the delegate's type metadata.
        return getTypeMapping();
    }

    public void setNonVirtualOwner(ClassMapping nonVirtualOwner) {
        _nonVirtualOwner = nonVirtualOwner;
    }

    public ClassMapping getNonVirtualOwner() {
        // Falls back to the owner whenever no non-virtual owner has been set.
        return (_nonVirtualOwner != null) ? _nonVirtualOwner
            : getOwnerMapping();
    }

    protected Table getOwnerTable() {
        // The field's table comes from the non-virtual owner, which is the owner itself unless one
        // was set.
        return getNonVirtualOwner().getTable();
    }

    /**
     * Only relation fields (type code PC) have a type mapping; for every other code this stays
     * null. The result is cached until invalidateResolve clears it.
     */
    public ClassMapping getTypeMapping() {
        // If the repository returns null, nothing is cached and the lookup runs again on the next
        // call.
        if (_typeMapping == null && getTypeCode() == JDOTypes.PC)
            _typeMapping = assertRepository().getMapping
                (super.getTypeMetaData(), true);
        return _typeMapping;
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return getDeclaredTypeMapping();
    }

    public ClassMapping getDeclaredTypeMapping() {
        // Declared forms use the declared type codes and metadata, so they can differ from the
        // runtime type mapping.
        if (_decTypeMapping == null && getDeclaredTypeCode() == JDOTypes.PC)
            _decTypeMapping = assertRepository().getMapping
                (super.getDeclaredTypeMetaData(), true);
        return _decTypeMapping;
    }

    public ClassMetaData getElementTypeMetaData() {
        return getElementTypeMapping();
    }

    public ClassMapping getElementTypeMapping() {
        // Cached in the same way as the type mapping, keyed on the element type code.
        if (_elementMapping == null && getElementTypeCode() == JDOTypes.PC)
            _elementMapping = assertRepository().getMapping
                (super.getElementTypeMetaData(), true);
        return _elementMapping;
    }

    public ClassMetaData getDeclaredElementTypeMetaData() {
        return getDeclaredElementTypeMapping();
    }

    public ClassMapping getDeclaredElementTypeMapping() {
        if (_decElementMapping == null
            && getDeclaredElementTypeCode() == JDOTypes.PC)
            _decElementMapping = assertRepository().getMapping
                (super.getDeclaredElementTypeMetaData(), true);
        return _decElementMapping;
    }

    public ClassMetaData getKeyTypeMetaData() {
        return getKeyTypeMapping();
    }

    public ClassMapping getKeyTypeMapping() {
        // Only map keys of PC type are looked up here.
        if (_keyMapping == null && getKeyTypeCode() == JDOTypes.PC)
            _keyMapping = assertRepository().getMapping
                (super.getKeyTypeMetaData(), true);
        return _keyMapping;
    }

    public ClassMetaData getDeclaredKeyTypeMetaData() {
        return getDeclaredKeyTypeMapping();
    }

    public ClassMapping getDeclaredKeyTypeMapping() {
        if (_decKeyMapping == null
            && getDeclaredKeyTypeCode() == JDOTypes.PC)
            _decKeyMapping = assertRepository().getMapping
                (super.getDeclaredKeyTypeMetaData(), true);
        return _decKeyMapping;
    }

    public FieldMetaData getInverseOwnerMetaData() {
        return getInverseOwnerMapping();
    }

    public synchronized FieldMapping getInverseOwnerMapping() {
        // Synchronized so that the sentinel check and replacement happen once even when threads
        // race; after that the cached value, null included, is returned.
        if (_inverseMapping == this) {
            FieldMetaData inverseMeta = super.getInverseOwnerMetaData();
            if (inverseMeta == null)
                _inverseMapping = null;
            else {
                // Finds the inverse field by fetching its owner's mapping and then the field
                // mapping at the same index as the inverse metadata.
                ClassMapping mapping = assertRepository().getMapping
                    (inverseMeta.getOwner(), true);
                _inverseMapping = mapping.getFieldMapping
                    (inverseMeta.getIndex());
            }
        }
        return _inverseMapping;
    }

    public boolean isResolved() {
        return _resolved;
    }

    public void invalidateResolve() {
        // The owner is told only when this field was resolved, so repeated calls do not keep
        // invalidating it.
        if (_resolved && _owner != null)
            _owner.invalidateResolve();
        _resolved = false;
        // Only the type, element and key caches are reset here; the declared caches and the
        // inverse mapping keep their values.
        _typeMapping = null;
        _elementMapping = null;
        _keyMapping = null;
    }

    public void resolve() {
        // The delegate is resolved first, even when this wrapper is already resolved.
        if (!super.isResolved())
            super.resolve();

        if (_resolved)
            return;
        // The flag is set before the lookups, so a nested call to resolve made during them returns
        // at once.
        _resolved = true;

        // load and cache the related class mappings
        getTypeMapping();
        getDeclaredTypeMapping();
        getElementTypeMapping();
        getDeclaredElementTypeMapping();
        getKeyTypeMapping();
        getDeclaredKeyTypeMapping();

        MappingRepository repos = getMappingRepository();
        JDOConfiguration conf = repos.getConfiguration();
        // Extension keys are validated only when the repository asks for it, with messages going
        // to the "kodo.MetaData" log.
        if (repos.getValidateExtensionKeys())
            ExtensionsImpl.validateExtensionKeys
                (this, conf.getLog("kodo.MetaData"), false);
    }
}
