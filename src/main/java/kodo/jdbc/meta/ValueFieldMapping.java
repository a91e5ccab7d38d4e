/*
 * Maps a persistent field of a value type to a single column: load reads it from a Result into the
 * state manager, update writes it into a Row, and where adds an optimistic-lock condition on the
 * previous value. When the owning non-virtual class uses a StateImageVersionIndicator, load marks
 * SQL nulls read into boolean, byte, char, int, long and short fields by storing the NULL sentinel
 * as impl data. where later reads that marker back, so the column is compared with IS NULL instead
 * of with the primitive default. fromMappingInfo or map must run first, because they set the
 * _stateImage flag that load checks. The class also acts as a joinable mapping, reporting join
 * values in the datastore type and filling the field from auto-increment keys.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Date;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;

/**
 * Mapping for un-joined fields of a class.
 *
 */
public class ValueFieldMapping 
    extends ColumnFieldMapping
    implements JoinableMapping, VersionableFieldMapping {

    /**
     * Name returned by getMappingType for this kind of field mapping.
     */
    public static final String TYPE = "value";

    /**
     * Sentinel that load stores as the field's impl data when a state-image SQL null was read into
     * a primitive-typed field; where compares against it by identity.
     */
    private static final Object NULL = new Object();

    /**
     * True when the owner's version indicator is a StateImageVersionIndicator; set by
     * fromMappingInfo and map, and false until one of them runs, so load records no null markers
     * before that.
     */
    private boolean _stateImage = false;

    /**
     * Constructor. Supply metadata.
     */
    public ValueFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    ///////////////
    // Meta data //
    ///////////////

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Field types that Mappings.isValue rejects fail here before the flag is set or the
        // superclass processes the info.
        if (!Mappings.isValue(getTypeCode()))
            throw Mappings.invalidMapping("not-val", this,
                ValueFieldMapping.class);
        // Computed here as well as in map, so whichever path configures the mapping also sets the
        // state-image flag.
        _stateImage = getNonVirtualOwner().getVersionIndicator() instanceof 
            StateImageVersionIndicator;
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Returns false instead of throwing, so a non-value field is declined rather than reported
        // as invalid.
        if (!Mappings.isValue(getTypeCode()))
            return false;
        _stateImage = getNonVirtualOwner().getVersionIndicator() instanceof
            StateImageVersionIndicator;
        return super.map();
    }

    /**
     * Adds a value field for each column of every table that has a class mapping and whose column
     * is unreferenced, or is a primary key column of a base class whose identity type
     * is ID_APPLICATION.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        Column[] cols;
        ClassMapping mapping;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                mapping = tool.getClassMapping(tabs[j]);
                // Tables the tool has no class mapping for are skipped, along with all their
                // columns.
                if (mapping != null) {
                    cols = tabs[j].getColumns();
                    for (int k = 0; k < cols.length; k++) {
                        // add mapping for valid columns, that is, columns
                        // that aren't referenced by anything, or primary key
                        // columns of a base class using application identity
                        if (cols[k].getRefCount() == 0 || 
                            (cols[k].isPrimaryKey()
                            && mapping.getIdentityType() == ClassMetaData.ID_APPLICATION
                            && mapping.getPCSuperclass() == null))
                            reverseMap(cols[k], mapping, tool);
                    }
                }
            }
        }
    }

    /**
     * Register a new mapping for the given column.
     */
    private void reverseMap(Column col, ClassMapping parent,
        ReverseMappingTool tool) {
        // The field name and Java type come from the tool; setPrimaryKey is called only when the
        // column's table has a primary key, with true exactly when the column belongs to it.
        String name = tool.getFieldName(col.getName(), parent);
        Class cls = tool.getFieldType(col, false);
        FieldMetaData meta = tool.newFieldMetaData(name, cls, parent);
        PrimaryKey pk = col.getTable().getPrimaryKey();
        if (pk != null)
            meta.setPrimaryKey(col.isPrimaryKey());
        ValueFieldMapping mapping = new ValueFieldMapping(meta);
        mapping.setColumn(col);
        tool.addFieldMapping(mapping, parent);
    }

    ///////////////////////////////
    // Loading and Fetch Configs //
    ///////////////////////////////

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // only load if possible
        if (!res.contains(getColumn()))
            return;

        // load value. In order to distinguish between null values and
        // values we don't need to actually load, we must set state-image
        // null values to NULL in the field vals array
        int idx = getIndex();
        Column col = getColumn();
        // checkNull stays true only for boolean, byte, char, int, long and short, whose primitive
        // stores cannot hold null; double, float, string, date and all other types clear it.
        boolean checkNull = true;
        switch (getTypeCode()) {
            case JDOTypes.BOOLEAN:
                sm.storeBoolean(idx, res.getBoolean(col));
                break;
            case JDOTypes.BYTE:
                sm.storeByte(idx, res.getByte(col));
                break;
            case JDOTypes.CHAR:
                sm.storeChar(idx, res.getChar(col));
                break;
            case JDOTypes.DOUBLE:
                sm.storeDouble(idx, res.getDouble(col));
                checkNull = false;
                break;
            case JDOTypes.FLOAT:
                sm.storeFloat(idx, res.getFloat(col));
                checkNull = false;
                break;
            case JDOTypes.INT:
                sm.storeInt(idx, res.getInt(col));
                break;
            case JDOTypes.LONG:
                sm.storeLong(idx, res.getLong(col));
                break;
            case JDOTypes.SHORT:
                sm.storeShort(idx, res.getShort(col));
                break;
            case JDOTypes.STRING:
                sm.storeString(idx, res.getString(col));
                checkNull = false;
                break;
            case JDOTypes.DATE:
                // loaded as a proxy, so that changes made in place are written
                Date date = res.getDate(col);
                // A proxy is requested only for a non-null date; its time is copied from the
                // loaded date, and if newProxy returns null the plain date is stored instead.
                Date proxy = (date == null) ? null : (Date) sm.newProxy(idx);
                if (proxy != null)
                    proxy.setTime(date.getTime());
                sm.storeObject(idx, (proxy == null) ? date : proxy);
                checkNull = false;
                break;
            default:
                // Any type code not handled above is read through loadProjection, which asks the
                // Result for an object of the field's type code.
                sm.storeObject(idx, loadProjection(store, fetch, res));
                checkNull = false;
        }

        // wasNull refers to the last column read, so this check must stay directly after the
        // switch. Example: with state-image versioning, an INT column holding SQL NULL stores
        // whatever getInt returns, and because wasNull is true the NULL marker is recorded, so
        // where can later tell it apart from a real value.
        if (checkNull && _stateImage && res.wasNull())
            sm.setImplData(getIndex(), NULL, true);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return res.getObject(getColumn(), getTypeCode(),null);
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        // Primitive types are fetched and set directly, while String and any other object value
        // first pass through the inherited checkNull.
        Column col = getColumn();
        Object val;
        switch (getTypeCode()) {
            case JDOTypes.BOOLEAN:
                row.setBoolean(col, sm.fetchBoolean(getIndex()));
                break;
            case JDOTypes.BYTE:
                row.setByte(col, sm.fetchByte(getIndex()));
                break;
            case JDOTypes.CHAR:
                row.setChar(col, sm.fetchChar(getIndex()));
                break;
            case JDOTypes.DOUBLE:
                row.setDouble(col, sm.fetchDouble(getIndex()));
                break;
            case JDOTypes.FLOAT:
                row.setFloat(col, sm.fetchFloat(getIndex()));
                break;
            case JDOTypes.INT:
                row.setInt(col, sm.fetchInt(getIndex()));
                break;
            case JDOTypes.LONG:
                row.setLong(col, sm.fetchLong(getIndex()));
                break;
            case JDOTypes.SHORT:
                row.setShort(col, sm.fetchShort(getIndex()));
                break;
            case JDOTypes.STRING:
                String str = (String) checkNull(sm.fetchString(getIndex()));
                row.setString(col, str);
                break;
            default:
                val = checkNull(sm.fetchObject(getIndex()));
                row.setObject(col, val, getTypeCode(), null);
        }
    }

    /////////
    // SQL //
    /////////

    public void where(KodoStateManager sm, RowManager rm, Object prevValue)
        throws SQLException {
        // checkNull is set only when prevValue equals the primitive default: false for boolean,
        // zero for the integral types, the zero char for char. For these cases prevValue must be a
        // non-null wrapper of the matching type, since it is cast and unboxed.
        boolean checkNull = false;
        // for primitives and numerics other than floating point, a
        // db-null loaded into the field was marked as NULL in the impl data;
        // a default previous value may therefore stand for a db-null
        switch (getTypeCode())
        {
            case JDOTypes.BOOLEAN:
                checkNull = !((Boolean) prevValue).booleanValue();
                break;
            case JDOTypes.INT:
            case JDOTypes.LONG:
            case JDOTypes.BYTE:
            case JDOTypes.SHORT:
                checkNull = ((Number) prevValue).intValue() == 0;
                break;
            case JDOTypes.CHAR:
                checkNull = ((Character) prevValue).charValue() == 0;
                break;
            case JDOTypes.DOUBLE:
            case JDOTypes.FLOAT:
            case JDOTypes.DATE:
            case JDOTypes.DOUBLE_OBJ:
            case JDOTypes.FLOAT_OBJ:
                // no where condition for these types
                return;
            // Other types, String among them, keep checkNull false and are compared directly
            // through whereObject.
            default:
                break;
        }

        // The row for this field's table comes from the row manager, and the superclass adds its
        // reference foreign-key condition before this column's own condition. For a checkNull
        // case, setImplData is called with null and its return value is compared with NULL, so the
        // marker recorded by load chooses between whereNull and whereObject.
        Row row = rm.getRow(getTable(), 0, sm, true);
        super.whereRefForeignKey(sm, row);

        // compare against null if the previous value was loaded as db-null
        if (checkNull && sm.setImplData(getIndex(), null, false) == NULL)
            row.whereNull(getColumn());
        else
            row.whereObject(getColumn(), prevValue, getTypeCode(), null);
    }

    ///////////////
    // Joinables //
    ///////////////

    public FieldMapping getFieldMapping() {
        // When used as a joinable, this mapping is its own field mapping.
        return this;
    }

    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException {
        // Only the first given column is used; when a foreign key is supplied it is swapped for
        // the column fk.getColumn returns, and the value is read with the datastore type code
        // rather than the field type code.
        Column col = cols[0];
        if (fk != null)
            col = fk.getColumn(col);
        return res.getObject(col, getDataStoreTypeCode(), null);
    }

    public Object getJoinValue(Object fieldVal, Column col) {
        // Converts an in-memory field value to its datastore form; the column argument is not
        // consulted.
        return getDataStoreValue(fieldVal);
    }

    public int getJoinTypeCode(Column col) {
        // The same datastore type code is reported for every column.
        return getDataStoreTypeCode();
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long autoInc) {
        // Narrows the generated long with Java casts, so 300 stored into a byte field becomes 44;
        // a DATE field takes the value as milliseconds. BOOLEAN has no case, so it falls to the
        // default and receives a Long object.
        int idx = getIndex();
        switch (getTypeCode()) {
            case JDOTypes.BYTE:
                sm.storeByte(idx, (byte) autoInc);
                break;
            case JDOTypes.CHAR:
                sm.storeChar(idx, (char) autoInc);
                break;
            case JDOTypes.DOUBLE:
                sm.storeDouble(idx, (double) autoInc);
                break;
            case JDOTypes.FLOAT:
                sm.storeFloat(idx, (float) autoInc);
                break;
            case JDOTypes.INT:
                sm.storeInt(idx, (int) autoInc);
                break;
            case JDOTypes.LONG:
                sm.storeLong(idx, autoInc);
                break;
            case JDOTypes.SHORT:
                sm.storeShort(idx, (short) autoInc);
                break;
            case JDOTypes.STRING:
                sm.storeString(idx, String.valueOf(autoInc));
                break;
            case JDOTypes.DATE:
                sm.storeObject(idx, new Date(autoInc));
                break;
            case JDOTypes.BYTE_OBJ:
                sm.storeObject(idx, new Byte((byte) autoInc));
                break;
            case JDOTypes.CHAR_OBJ:
                sm.storeObject(idx, new Character((char) autoInc));
                break;
            case JDOTypes.DOUBLE_OBJ:
                sm.storeObject(idx, new Double((double) autoInc));
                break;
            case JDOTypes.FLOAT_OBJ:
                sm.storeObject(idx, new Float((float) autoInc));
                break;
            case JDOTypes.INT_OBJ:
                sm.storeObject(idx, new Integer((int) autoInc));
                break;
            case JDOTypes.LONG_OBJ:
                sm.storeObject(idx, new Long(autoInc));
                break;
            case JDOTypes.SHORT_OBJ:
                sm.storeObject(idx, new Short((short) autoInc));
                break;
            default:
                sm.storeObject(idx, new Long(autoInc));
        }
    }
}
