package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Maps a one-to-one for which the related object will be embedded
 * in this class's table.
 *
 */
public class EmbeddedOneToOneFieldMapping
    extends ReferenceFieldMapping {

    public static final String NULL_IND = "jdbc-null-ind";
    public static final String SYNTHETIC = "synthetic";

    public static final String TYPE = "embedded";

    static final String ATTR_NULLCOL = "null-ind-column";
    static final String ATTR_SYNTHETIC = "synthetic";

    private EmbeddedClassMapping _embed = null;
    private Column _nullInd = null;
    private boolean _synthetic = false;

    public EmbeddedOneToOneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Column that indicates whether the embedded object at this mapping
     * is null.
     */
    public Column getNullIndicatorColumn() {
        return _nullInd;
    }

    /**
     * Column that indicates whether the embedded object at this mapping
     * is null.
     */
    public void setNullIndicatorColumn(Column nullInd) {
        _nullInd = nullInd;
    }

    /**
     * Whether the column marked with {@link #getNullIndicatorColumn}
     * is the synthetic column generated for the embedded instance.
     */
    public boolean isSynthetic() {
        return _synthetic;
    }

    /**
     * Whether the column marked with {@link #getNullIndicatorColumn}
     * is the synthetic column generated for the embedded instance.
     */
    public void setSynthetic(boolean synthetic) {
        _synthetic = synthetic;
    }

    /**
     * Mapping for the class of the embedded object.
     */
    public EmbeddedClassMapping getEmbeddedMapping() {
        return _embed;
    }

    /**
     * Mapping for the class of the embedded object.
     */
    public void setEmbeddedMapping(EmbeddedClassMapping mapping) {
        _embed = mapping;
    }

    /**
     * The name of a field in the embedded class used as the
     * null indicator for the reference, or "synthetic".
     */
    public String getNullIndicator() {
        return getStringExtension(NULL_IND);
    }

    /**
     * The name of a field in the embedded class used as the
     * null indicator for the reference, or "synthetic".
     */
    public void setNullIndicator(String nullInd) {
        removeExtension(NULL_IND);
        if (nullInd != null)
            addExtension(NULL_IND, nullInd);
    }

    /**
     * The embedded class mapping stands in for the related type's metadata and mapping, so every
     * type lookup on this field resolves to the embedded mapping rather than a standalone class
     * mapping.
     */
    public ClassMetaData getTypeMetaData() {
        return _embed;
    }

    public ClassMapping getTypeMapping() {
        return _embed;
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return _embed;
    }

    public ClassMapping getDeclaredTypeMapping() {
        return _embed;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Assumes the null indicator column is already resolved; calling this before map or
        // fromMappingInfo has set it fails on the column name lookup.
        info.addAttribute(ATTR_NULLCOL, _nullInd.getName());
        if (_synthetic)
            info.addAttribute(ATTR_SYNTHETIC, "true");
        _embed.toMappingInfo(info);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isEmbeddedOneToOne())
            throw Mappings.invalidMapping("not-embedded", this,
                EmbeddedOneToOneFieldMapping.class);
        // The embedded class mapping is built only after the superclass has read its part of the
        // info, and the null indicator is resolved only after the embedded mapping exists, because
        // a named indicator field is looked up among the embedded fields.
        super.fromMappingInfo(info, adapt, false);

        _embed = new EmbeddedClassMapping(getDelegate().getTypeMetaData(),
            this);
        _embed.setRepository(getMappingRepository());
        _embed.fromMappingInfo(info, adapt);

        // get the null indicator column
        Table table = getTable();
        String nullColName = info.getAttribute(ATTR_NULLCOL);
        _nullInd = table.getColumn(nullColName);
        _synthetic = "true".equals(info.getAttribute(ATTR_SYNTHETIC));

        // check for mismatches between the mapping info
        // and the extensions defined in the metadata
        String nullIndStr = getNullIndicator();
        // When adapting, disagreements between the stored mapping info and the metadata extension
        // are resolved in favour of the metadata; without adapting, any disagreement is an error.
        if (adapt) {
            // if the code has synthetic but we don't, overwrite
            if (SYNTHETIC.equals(nullIndStr) && !_synthetic) {
                Mappings.log("syn-mismatch", this,
                    EmbeddedOneToOneFieldMapping.class);
                // Passing null lets the column name default to the field name plus "_null".
                _nullInd = createNullIndicatorColumn(null);
                _synthetic = true;
            }

            // if we have synthetic and the code names a field, overwrite
            else if (nullIndStr != null && !SYNTHETIC.equals(nullIndStr)
                && _synthetic) {
                Mappings.log("syn-mismatch", this,
                    EmbeddedOneToOneFieldMapping.class);
                _nullInd = getNullIndicatorColumn(nullIndStr);
                _synthetic = false;
            }

            // if no null column, create it when synthetic
            else if (_nullInd == null) {
                Mappings.log("no-null-col", this,
                    EmbeddedOneToOneFieldMapping.class);
                if (_synthetic)
                    _nullInd = createNullIndicatorColumn(nullColName);
            }
        } else if (nullIndStr != null && SYNTHETIC.equals(nullIndStr) != _synthetic)
            throw Mappings.invalidMapping("syn-mismatch", this,
                EmbeddedOneToOneFieldMapping.class);

        // verify null indicator exists
        if (_nullInd == null)
            throw Mappings.invalidMapping("no-null-ind", this,
                EmbeddedOneToOneFieldMapping.class);

        // verify null indicator is right type
        if (_synthetic && !_nullInd.isCompatible(Types.TINYINT, 0))
            throw Mappings.invalidMapping("bad-null-col", this,
                EmbeddedOneToOneFieldMapping.class);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_NULLCOL);
        attrs.add(ATTR_SYNTHETIC);
    }

    public void addExtensionKeys(Collection attrs) {
        super.addExtensionKeys(attrs);
        attrs.add(NULL_IND);
        attrs.add(SYNTHETIC);
    }

    public boolean map() {
        // check that this field is a valid relation field
        if (!isEmbeddedOneToOne())
            return false;

        ClassMetaData relMeta = getDelegate().getTypeMetaData();
        _embed = new EmbeddedClassMapping(relMeta, this);
        _embed.setRepository(getMappingRepository());
        if (!_embed.map())
            return false;

        // if not using an existing column, require synthetic
        String nullIndStr = getNullIndicator();
        // No extension at all means synthetic; any value other than "synthetic" is treated as a
        // field name in the embedded class.
        _synthetic = nullIndStr == null || SYNTHETIC.equals(nullIndStr);
        if (_synthetic)
            _nullInd = createNullIndicatorColumn(null);
        else
            _nullInd = getNullIndicatorColumn(nullIndStr);
        // False here means the named field could not supply a usable indicator column.
        return _nullInd != null;
    }

    private Column createNullIndicatorColumn(String name) {
        if (name == null)
            name = getName() + "_null";
        DBDictionary dict = getDBDictionary();
        // The dictionary may adjust the name so it is valid and does not collide with an existing
        // column in the table.
        Column nullCol = getTable().addColumn(dict.getValidColumnName
            (name, getTable()));
        nullCol.setType(dict.getJDBCType(JDOTypes.BYTE, false));
        return nullCol;
    }

    private Column getNullIndicatorColumn(String fieldName) {
        FieldMapping field = _embed.getFieldMapping(fieldName);
        if (field == null) {
            // The exception is built but not thrown; the null return makes map report failure
            // instead.
            Mappings.invalidMapping("no-null-field", this,
                EmbeddedOneToOneFieldMapping.class);
            return null;
        }

        Column[] cols = field.getColumns();
        // The indicator must be the first column of an embedded field that sits in this field's
        // own table, since it is read from the same row as the owner.
        if (cols.length == 0 || cols[0].getTable() != getTable()) {
            Mappings.invalidMapping("bad-null-field", this,
                EmbeddedOneToOneFieldMapping.class);
            return null;
        }
        return cols[0];
    }

    /**
     * Return true if the field is an embedded persistent-class reference,
     * and the owner class cannot be assigned to the related class or vice
     * versa.
     */
    private boolean isEmbeddedOneToOne() {
        Class owner = getOwner().getDescribedType();
        // Both assignability checks rule out an owner embedding its own type or a subtype or
        // supertype of it.
        return getTypeCode() == JDOTypes.PC
            && isEmbedded()
            && !getType().isAssignableFrom(owner)
            && !owner.isAssignableFrom(getType());
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // Only a synthetic indicator is referenced here; a column borrowed from an embedded field
        // is referenced through that field's own mapping.
        if (_nullInd != null && _synthetic)
            _nullInd.ref();
        _embed.refSchemaComponents();
    }

    public Column[] getColumns() {
        // The embedded fields contribute the real columns, so this mapping reports none of its
        // own.
        return Mappings.EMPTY_COLUMNS;
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        join(joins);
        // The embedded object counts as null exactly when its indicator column is SQL NULL.
        sql.append(joins.getColumnAlias(_nullInd)).append(" IS ").
            appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        join(joins);
        sql.append(joins.getColumnAlias(_nullInd)).append(" IS NOT ").
            appendValue(null);
    }

    public void join(Joins joins) {
        super.join(joins, false);
    }

    public Object getDataStoreValue(Object val) {
        ClassMapping typeMapping = getTypeMapping();
        return typeMapping.getDataStoreValue(val,
            typeMapping.getPrimaryKeyColumns());
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        Joins joins = super.getSelectJoins(sel);

        // select the null indicator
        sel.select(_nullInd, joins);

        // select the embedded fields
        eagerMode = Math.min(eagerMode, 1);
        sel.select(_embed, 4, store, fetch, eagerMode, joins);

        // the embedded fields are selected along with the owner, so
        // no further loading is needed
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // if the null indicator wasn't selected, leave the field as is
        if (!res.contains(_nullInd))
            return;

        // A null indicator means the whole embedded object is null; anything else builds a new
        // embedded instance from the same result row.
        if (res.getObject(_nullInd, JDBCTypes.JDBC_DEFAULT, null) == null)
            sm.storeObject(getIndex(), null);
        else {
            KodoPersistenceManagerSPI pm =
                (KodoPersistenceManagerSPI) sm.getPersistenceManager();
            KodoStateManager embed = pm.makeEmbedded(null, sm, getIndex());
            _embed.loadEmbeddedFields(embed, store, fetch, res);
            sm.storeObject(getIndex(), embed.getPersistenceCapable());
        }
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // this should never happen
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // embedded fields are flattened, so we know we can never 
        // do a projection to select them
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // embedded fields are flattened, so we know we can never
        // do a projection to select them
        throw new FatalInternalException();
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        KodoStateManager embed = sm.getPersistenceManager().
            getStateManager(sm.fetchObject(getIndex()));
        if (embed == null)
            return Boolean.FALSE;

        // insert embedded specially
        Boolean custom = _embed.isCustomInsert(embed);
        // A null result asks the caller to fall back to the default path, so the synthetic
        // indicator still gets written when the embedded fields are handled in a custom way.
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic) {
            // make sure that cascading the insert will set the null
            // indicator as well
            return null;
        }
        return custom;
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        KodoStateManager embed = sm.getPersistenceManager().
            getStateManager(sm.fetchObject(getIndex()));
        if (embed != null)
            _embed.insert(embed, rm);

        // if null indicator insert null or true
        Row row = null;
        if (_synthetic) {
            // The same row is reused for the indicator and the reference foreign key, so both
            // values land in one insert row.
            row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            if (embed == null)
                row.setNull(_nullInd);
            else
                row.setInt(_nullInd, 1);
        }

        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            super.setRefForeignKey(sm, row);
        }
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        KodoStateManager embed = sm.getPersistenceManager().
            getStateManager(sm.fetchObject(getIndex()));
        _embed.insert(embed, store);
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        KodoStateManager embed = sm.getPersistenceManager().
            getStateManager(sm.fetchObject(getIndex()));
        if (embed == null)
            return isCustomNullEmbedded(sm); // make sure properly nulled

        Boolean custom = _embed.isCustomUpdate(embed);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic) {
            // make sure that cascading the update will set the
            // null indicator as well
            return null;
        }
        return custom;
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        KodoStateManager embed = sm.getPersistenceManager().
            getStateManager(sm.fetchObject(getIndex()));
        if (embed == null)
            _embed.nullEmbedded(sm, rm);
        else
            _embed.update(embed, rm);

        // if null indicator update null or true
        Row row = null;
        if (_synthetic) {
            // Update uses ACTION_UPDATE, where insert uses ACTION_INSERT.
            row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            if (embed == null)
                row.setNull(_nullInd);
            else
                row.setInt(_nullInd, 1);
        }

        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            // On update the foreign key goes into the row's where clause, not its set values.
            super.whereRefForeignKey(sm, row);
        }
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        KodoStateManager embed = sm.getPersistenceManager().
            getStateManager(sm.fetchObject(getIndex()));
        if (embed != null)
            _embed.update(embed, store);
        else
            _embed.nullEmbedded(sm, store);
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return isCustomDeleteEmbedded(sm);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        deleteEmbedded(sm, rm);
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        deleteEmbedded(sm, store);
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        Boolean custom = _embed.isCustomNullEmbedded(sm);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic) {
            // make sure that cascading the update will set the null
            // indicator as well
            return null;
        }
        return custom;
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        _embed.nullEmbedded(sm, rm);

        // set the null indicator to null
        Row row = null;
        if (_synthetic) {
            row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            row.setNull(_nullInd);
        }

        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            super.whereRefForeignKey(sm, row);
        }
    }

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        _embed.nullEmbedded(sm, store);
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        Boolean custom = _embed.isCustomDeleteEmbedded(sm);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic) {
            // make sure that cascading the deletion will null the null
            // indicator column as well
            return null;
        }
        return custom;
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        _embed.deleteEmbedded(sm, rm);
        // The embedded fields are deleted first, then the superclass handles this field's own part
        // of the delete.
        super.delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        _embed.deleteEmbedded(sm, store);
    }
}
