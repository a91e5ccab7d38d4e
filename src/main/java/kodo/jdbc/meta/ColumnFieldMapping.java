package kodo.jdbc.meta;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;

/**
 * A {@link ColumnFieldMapping} includes logic common to pc,
 * non-relation data.
 */
public abstract class ColumnFieldMapping
	extends ReferenceFieldMapping {

    /**
     * Mapping-info attribute that names the data column; toMappingInfo writes it and
     * fromMappingInfo reads it back.
     */
    static final String ATTR_COL = "column";
    private static final Byte ZERO_BYTE = new Byte((byte) 0);
    private static final Character ZERO_CHAR = new Character((char) 0);
    private static final Double ZERO_DOUBLE = new Double(0);
    private static final Float ZERO_FLOAT = new Float(0);
    private static final Integer ZERO_INT = new Integer(0);
    private static final Long ZERO_LONG = new Long(0);
    private static final Short ZERO_SHORT = new Short((short) 0);
    /**
     * Shared boxed zero values returned by checkNull, so substituting a zero for a null allocates
     * nothing.
     */
    private static final BigDecimal ZERO_BIGDECIMAL = new BigDecimal(0.0);
    
    // held in an array so it can be returned directly by getColumns
    private final Column[] _dataColumn = new Column[1];

    public ColumnFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Data column.
     */
    public Column getColumn() {
        // Null until setColumn is called from map or fromMappingInfo; the methods that dereference
        // the column assume one of them has run.
        return _dataColumn[0];
    }

    /**
     * Set data column.
     */
    public void setColumn(Column col) {
        _dataColumn[0] = col;
    }

    /**
     * Type code used to store this field's data.
     */
    protected int getDataStoreTypeCode() {
        return getTypeCode();
    }

    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // The second argument is true only when the size is LOB, which lets the dictionary choose
        // its type for an unsized value.
        return dict.getJDBCType(getDataStoreTypeCode(), 
                getSize() == Mappings.LOB);
    }

    protected abstract void update(final KodoStateManager sm, Row row)
        throws SQLException;

    /////////////////////
    // Mapping methods
    /////////////////////

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);

        // column
        info.addAttribute(ATTR_COL, _dataColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, false);

        Table table = getTable();
        String colName = info.getAttribute(ATTR_COL);
        // A missing attribute gives a null name here; the lookup result alone decides whether the
        // mapping is rejected.
        Column col = table.getColumn(colName);
        if (col == null)
            throw Mappings.invalidMapping("no-val-col", this,
                ColumnFieldMapping.class,
                new Object[]{ colName, table.getName() });
        // The declared JDBC type and size must fit the existing column, otherwise the mapping is
        // rejected before any state changes.
        if (!col.isCompatible(getJDBCType(), getSize()))
            throw Mappings.invalidMapping("bad-val-col", this,
                ColumnFieldMapping.class,
                new Object[]{ Schemas.getJDBCName(getJDBCType()),
                    Schemas.getJDBCName(col.getType()), colName,
                    table.getName() });

        // a logical primary key needs the column added to it
        if (isPrimaryKey() && table.getPrimaryKey().isLogical())
            table.getPrimaryKey().addColumn(col);

        if (isAutoIncrement())
            col.setAutoIncrement(true);
        // The column is stored only after every check has passed, so a failed mapping leaves the
        // previous column in place.
        setColumn(col);
        // Index checks run only when adapting, and here with mode DEFAULT, unlike map which always
        // checks with mode FALSE.
        if (adapt)
            Mappings.checkIndex(this, getName(), getIndexed(),
                _dataColumn, Mappings.DEFAULT);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_COL);
    }

    public boolean map() {
        // The column is created in the owner table, which assertTable must supply.
        setColumn(Mappings.createColumn(this, getName(), getJDBCType(),
                getSize(), assertTable(getOwnerTable())));
        
        // Unlike fromMappingInfo, the column is added whenever the field is a primary key, whether
        // or not the key is logical.
        if (isPrimaryKey())
            getTable().getPrimaryKey().addColumn(_dataColumn[0]);
        if (isAutoIncrement())
            _dataColumn[0].setAutoIncrement(true);
        Mappings.checkIndex(this, getName(), getIndexed(), _dataColumn, Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _dataColumn[0].ref();
    }

    public Column[] getColumns() {
        // Returns the backing array itself, so writing into it replaces the column this mapping
        // uses.
        return _dataColumn;
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        join(joins);
        sql.append(joins.getColumnAlias(_dataColumn[0])).append(" IS ").
            appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        join(joins);
        sql.append(joins.getColumnAlias(_dataColumn[0])).append(
            " IS NOT ").appendValue(null);
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // Always one column, hence the return value of 1; load has nothing to do because the value
        // comes from this select.
        sel.select(getColumn(), super.getSelectJoins(sel));
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // data already loaded
    }

    public void join(Joins joins) {
        super.join(joins, false);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Inserts ask for ACTION_INSERT and updates for ACTION_UPDATE; a null row means nothing is
        // written.
        Row row = super.getJoinedRow(rm, Row.ACTION_INSERT, sm, false);
        if (row != null)
            update(sm, row);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, false);
        if (row != null)
            update(sm, row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // The final true lets getJoinedRow behave differently for nulling an embedded value.
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, true);
        if (row == null)
            return;

        // null the column if allowed, otherwise store a zero value
        if (!_dataColumn[0].isNotNull())
            row.setNull(_dataColumn[0]);
        else {
            // A NOT NULL column cannot take SQL NULL, so primitive codes get a zero or false;
            // codes without a zero, including NUMBER, still get setNull.
            switch (getDataStoreTypeCode()) {
                case JDOTypes.BOOLEAN:
                    row.setBoolean(_dataColumn[0], false);
                    break;
                case JDOTypes.BYTE:
                    row.setByte(_dataColumn[0], (byte) 0);
                    break;
                case JDOTypes.CHAR:
                    row.setChar(_dataColumn[0], (char) 0);
                    break;
                case JDOTypes.DOUBLE:
                    row.setDouble(_dataColumn[0], 0);
                    break;
                case JDOTypes.FLOAT:
                    row.setFloat(_dataColumn[0], 0);
                    break;
                case JDOTypes.INT:
                    row.setInt(_dataColumn[0], 0);
                    break;
                case JDOTypes.LONG:
                    row.setLong(_dataColumn[0], 0);
                    break;
                case JDOTypes.SHORT:
                    row.setShort(_dataColumn[0], (short) 0);
                    break;
                default:
                    row.setNull(_dataColumn[0]);
            }
        }
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        delete(sm, rm);
    }
    
    /**
     * Check for an instance of the given value to store in the datastore
     * when it is null and a non-null value is required. Return the
     * argument as is if that value is not null, if the column has a
     * default, or if no zero value is defined for its type.
     */
    protected Object checkNull(Object val) {
        // Returns the value unchanged unless it is null, null handling is NULL_DEFAULT, and the
        // column has no default. A column default is left to fill the value.
        if (val != null || getNullValue() != FieldMetaData.NULL_DEFAULT
                || _dataColumn[0].getDefault() != null)
            return val;
        
        // The boxed and object types get their zero value here, where nullEmbedded writes the
        // primitives' zeros; for example STRING maps to the empty string and BOOLEAN_OBJ to
        // Boolean.FALSE.
        switch (getDataStoreTypeCode()) {
            case JDOTypes.NUMBER:
            case JDOTypes.BIGDECIMAL:
                return ZERO_BIGDECIMAL;
            case JDOTypes.BIGINTEGER:
                return BigInteger.ZERO;
            case JDOTypes.BOOLEAN_OBJ:
                return Boolean.FALSE;
            case JDOTypes.BYTE_OBJ:
                return ZERO_BYTE;
            case JDOTypes.CHAR_OBJ:
                return ZERO_CHAR;
            case JDOTypes.DOUBLE_OBJ:
                return ZERO_DOUBLE;
            case JDOTypes.FLOAT_OBJ:
                return ZERO_FLOAT;
            case JDOTypes.INT_OBJ:
                return ZERO_INT;
            case JDOTypes.LONG_OBJ:
                return ZERO_LONG;
            case JDOTypes.SHORT_OBJ:
                return ZERO_SHORT;
            case JDOTypes.STRING:
                return "";
            default:
                return val;
        }
    }

}
