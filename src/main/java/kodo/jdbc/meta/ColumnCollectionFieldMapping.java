/*
 * Stores a collection or array field in a secondary table that holds a foreign key to the owner,
 * an optional order column and one element data column. fromMappingInfo or map must fill the data
 * column before the read and write methods use it. map names the table from the owner table and
 * the field, then adds the foreign key and the data column. insert writes one row per element.
 * update applies a change tracker's removals and additions when it can, and otherwise deletes all
 * rows and inserts them again. delete removes every row that references the owner.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Base collection mapping that maps a field collection
 * to a simple <i>x-m-y</i> table, containing the data value, an optional
 * order column, and the columns referencing the owner.
 *
 */
public abstract class ColumnCollectionFieldMapping
    extends AbstractCollectionFieldMapping {

    static final String ATTR_ELEMCOL = "element-column";

    /**
     * A one-element array, so getColumns can hand back the column list and checkIndex can take it
     * directly; callers of getColumns get this same array.
     */
    private final Column[] _dataColumn = new Column[1];

    /**
     * Constructor. Supply managed field.
     */
    public ColumnCollectionFieldMapping(FieldMetaData field) {
        super(field);
    }

    /**
     * The element data column that holds the value.
     */
    public Column getColumn() {
        return _dataColumn[0];
    }

    /**
     * The element data column that holds the value.
     */
    public void setColumn(Column col) {
        _dataColumn[0] = col;
    }

    protected int getDataStoreTypeCode() {
        return getElementTypeCode();
    }

    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // Requests a LOB type when the element size is Mappings.LOB.
        return dict.getJDBCType(getDataStoreTypeCode(),
            getElementSize() == Mappings.LOB);
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute(ATTR_ELEMCOL, _dataColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, true);

        Table table = getTable();
        // The element-column attribute must name a column of the collection table that is
        // compatible with getJDBCType at the element size; otherwise "bad-coll-col" is thrown.
        Column col = table.getColumn(info.getAttribute(ATTR_ELEMCOL));
        if (col == null || !col.isCompatible(getJDBCType(), 
            getElementSize()))
            throw Mappings.invalidMapping("bad-coll-col", this,
                ColumnCollectionFieldMapping.class);

        _dataColumn[0] = col;
        // When adapting, the index check uses Mappings.DEFAULT, whereas map passes Mappings.FALSE.
        if (adapt)
            Mappings.checkIndex(this, getName(), getElementIndexed(),
                _dataColumn, Mappings.DEFAULT);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_ELEMCOL);
    }

    public boolean map() {
        // only collections and arrays are supported
        if (getTypeCode() != JDOTypes.COLLECTION
            && getTypeCode() != JDOTypes.ARRAY)
            return false;

        // create table name from owner table prefix and field name
        Table ownerTable = getOwnerTable();
        String tableName = ownerTable.getName();
        // The prefix is at most five characters: owner table CUSTOMER and field tags give
        // CUSTO_tags, which getValidTableName may then adjust for the schema.
        int len = Math.min(tableName.length(), 5);
        tableName = tableName.substring(0, len);

        tableName = getDBDictionary().getValidTableName(tableName + "_" +
            getName(), ownerTable.getSchema());
        Table table = ownerTable.getSchema().addTable(tableName);

        // map basic value settings
        boolean order = getTypeCode() == JDOTypes.ARRAY
            || (listClass == null
            ? (listClass = classForName("java.util.List"))
            : listClass).isAssignableFrom(getType());
        if (!super.map(table, order))
            return false;

        // foreign key to the owner table
        createRefForeignKey(table);

        // The data column is created from the element JDBC type and element size in the new table.
        Column col = Mappings.createColumn(this, "element",
            getJDBCType(), getElementSize(), table);
        _dataColumn[0] = col;
        Mappings.checkIndex(this, getName(), getElementIndexed(),
            _dataColumn, Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _dataColumn[0].ref();
    }

    public Column[] getColumns() {
        return _dataColumn;
    }

    protected Result getResult(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // select data column and order, if any
        Select sel = new Select(store.getConfiguration());
        sel.select(getColumn());
        // Rows are limited to this owner by its primary key, and the optional order column is
        // sorted ascending to keep the stored sequence.
        super.wherePrimaryKey(sel, sm);
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn());
            sel.orderBy(getOrderColumn(), true);
        }

        // Only LRS fields pass the fetch configuration on to getResult.
        if (isLRS())
            return store.getResult(sel, fetch);
        return store.getResult(sel);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);

        // insert the collection values
        insert(sm, rm, sm.fetchObject(getIndex()));
    }

    /**
     * Insert the given collection values into the table.
     */
    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        Collection coll;
        // Type code ARRAY values go through toCollection. Null or empty collections write no rows.
        if (getTypeCode() == JDOTypes.ARRAY)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;

        // insert objects
        if (coll == null || coll.size() <= 0)
            return;
        // One secondary row is reused: the owner foreign key is set once, then each pass
        // overwrites the data and order values and flushes. Elements a, b, c get order 0, 1, 2.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);

        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext();) {
            row.setObject(_dataColumn[0], getDataStoreValue(itr.next()),
                getDataStoreTypeCode(), null);
            if (getOrderColumn() != null)
                row.setInt(getOrderColumn(), idx);
            rm.flushSecondaryRow(row);
            idx++;
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // if not a change tracker, then the only thing we can do is delete
        // all the old values and insert all the new ones
        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // The change tracker is used only for a Proxy that Proxies.isOwner ties to this state
        // manager and field index; anything else is fully rewritten.
        if (obj instanceof Proxy) {
            Proxy proxy = (Proxy) obj;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, obj);
            return;
        }

        // removed elements
        Collection rem = ct.getRemoved();
        if (rem.size() > 0) {
            // Each removed element flushes a delete restricted to this owner's foreign key and
            // that element's stored value.
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                delRow.whereObject(_dataColumn[0],
                    getDataStoreValue(itr.next()), getDataStoreTypeCode(),
                    null);
                rm.flushSecondaryRow(delRow);
            }
        }

        // added elements
        Collection add = ct.getAdded();
        if (add.size() > 0) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            // Added rows continue from the tracker's next sequence, and the new value is stored
            // back. With next sequence 5, two additions write 5 and 6 and leave 7.
            int seq = ct.getNextSequence();
            for (Iterator itr = add.iterator(); itr.hasNext();) {
                addRow.setObject(_dataColumn[0],
                    getDataStoreValue(itr.next()), getDataStoreTypeCode(),
                    null);
                if (getOrderColumn() != null)
                    addRow.setInt(getOrderColumn(), seq);
                rm.flushSecondaryRow(addRow);
                seq++;
            }
            ct.setNextSequence(seq);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // getAllRows deletes every row in the collection table that references the owner, whatever
        // its value.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        // Nulling or deleting the embedded owner also clears its collection rows.
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    static Class listClass;

    static Class classForName(String name) {
        try {
            // A missing class becomes a NoClassDefFoundError, so callers need not handle a checked
            // exception.
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
