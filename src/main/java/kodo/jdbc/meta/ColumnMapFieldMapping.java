/*
 * Stores a Map field in a secondary table, one row per entry, with a key column, a value column
 * and a foreign key back to the owning row. The columns are either created by map() or looked up
 * and type-checked by fromMappingInfo, and toMappingInfo writes their names back out. On write,
 * insert flushes one row per entry, while update applies only the removed, added and changed keys
 * when the map is an owned change-tracking proxy, and otherwise deletes every row and reinserts.
 * On read, both columns are selected for the rows that belong to the owner's primary key.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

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
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Maps a {@link Map} to a key column and a value column. Each entry in
 * the map is stored as a row in the map table.
 */
public abstract class ColumnMapFieldMapping
    extends AbstractMapFieldMapping {

    /**
     * Each column is held in a one-element array, so getColumns, getKeyColumns and
     * Mappings.checkIndex can use the array directly.
     */
    private final Column[] _keyColumn = new Column[1];
    private final Column[] _valueColumn = new Column[1];

    public ColumnMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Key column.
     */
    public Column getKeyColumn() {
        return _keyColumn[0];
    }

    /**
     * Set column for key.
     */
    public void setKeyColumn(Column col) {
        _keyColumn[0] = col;
    }

    /**
     * Value column.
     */
    public Column getValueColumn() {
        return _valueColumn[0];
    }

    /**
     * Set column for value.
     */
    public void setValueColumn(Column col) {
        _valueColumn[0] = col;
    }

    /**
     * Type code used to store the map values.
     */
    protected int getDataStoreTypeCode() {
        // The stored type of the values comes from the element type code, and getJDBCType turns it
        // into a JDBC type.
        return getElementTypeCode();
    }

    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // The second argument is true only when the element size is LOB.
        return dict.getJDBCType(getDataStoreTypeCode(), 
            getElementSize() == Mappings.LOB);
    }

    /**
     * Type code used to store the map keys.
     */
    protected int getKeyDataStoreTypeCode() {
        return getKeyTypeCode();
    }

    protected int getKeyJDBCType() {
        DBDictionary dict = getDBDictionary();
        // Keys are resolved the same way, but from the key type code and the key size.
        return dict.getJDBCType(getKeyDataStoreTypeCode(), 
            getKeySize() == Mappings.LOB);
    }

    /////////////////////
    // Mapping methods
    /////////////////////

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);

        // key column
        info.addAttribute("key-column", _keyColumn[0].getName());
        // data column
        info.addAttribute("value-column", _valueColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        Column col = table.getColumn(info.getAttribute("key-column"));
        // A missing attribute, a missing column and an incompatible column type all raise the same
        // "bad-key-col" error.
        if (col == null || !col.isCompatible(getKeyJDBCType(), getKeySize()))
            throw Mappings.invalidMapping("bad-key-col", this,
                ColumnMapFieldMapping.class);
        Column col2 = table.getColumn(info.getAttribute("value-column"));
        if (col2 == null || !col2.isCompatible(getJDBCType(),
            getElementSize()))
            throw Mappings.invalidMapping("bad-value-col", this,
                ColumnMapFieldMapping.class);
        // Both fields are assigned only after both checks pass, so a failed lookup leaves the
        // earlier columns in place.
        _keyColumn[0] = col;
        _valueColumn[0] = col2;
        // Index checks run only when adapting, here with mode DEFAULT, while map() always checks
        // with mode FALSE.
        if (adapt) {
            Mappings.checkIndex(this, getName(), getKeyIndexed(), 
                _keyColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, getName(), getElementIndexed(), 
                _valueColumn, Mappings.DEFAULT);
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add("value-column");
    }

    public boolean map() {
        // When the superclass declines to map, no columns are created and false is passed on.
        if (!super.map())
            return false;

        Table table = getTable();
        Column keyColumn = Mappings.createColumn(this, "key", getKeyJDBCType(), 
            getKeySize(), table);
        Column dataColumn = Mappings.createColumn(this, "value", getJDBCType(),
            getElementSize(), table);
        _keyColumn[0] = keyColumn;
        _valueColumn[0] = dataColumn;
        Mappings.checkIndex(this, "key", getKeyIndexed(), _keyColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "value", getElementIndexed(), _valueColumn, Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyColumn[0].ref();
        _valueColumn[0].ref();
    }

    /**
     * Only the value column is reported here; the key column is exposed separately through
     * getKeyColumns.
     */
    public Column[] getColumns() {
        return _valueColumn;
    }

    public Column[] getKeyColumns() {
        return _keyColumn;
    }

    /**
     * Returns a single Result, whose rows carry the key and value of every entry stored for the
     * owner identified by sm.
     */
    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
            JDBCFetchConfiguration fetch)
        throws SQLException {
        // query map table
        Select sel = new Select(store.getConfiguration());
        sel.select(_keyColumn[0]);
        sel.select(_valueColumn[0]);
        super.wherePrimaryKey(sel, sm);
        return new Result[]{ store.getResult(sel) };
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        sel.select(_valueColumn[0]);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        sel.select(_keyColumn[0]);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // The superclass insert runs first, and then the entries of the field's current value are
        // written.
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no rows.
        if (map == null || map.size() == 0)
            return;

        // One Row is reused for every entry: the foreign key is set once, the key and value are
        // overwritten on each pass, and each pass is flushed separately. For example, a map with 3
        // entries gives 3 flushed inserts.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        Map.Entry entry;
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            row.setObject(_keyColumn[0], 
                getKeyDataStoreValue(entry.getKey()), 
                getKeyDataStoreTypeCode(), null);
            row.setObject(_valueColumn[0], 
                getDataStoreValue(entry.getValue()), 
                getDataStoreTypeCode(), null);
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // check for incremental update; handles case where we wrap a
        // non-change-tracking map
        super.update(sm, rm);
        Map map = (Map) sm.fetchObject(getIndex());
        Proxy proxy;
        ChangeTracker ct = null;
        // Incremental writes are used only when the map is a Proxy owned by this state manager at
        // this field's index. Otherwise ct stays null and the full rewrite below runs.
        if (map instanceof Proxy) {
            proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }
        // Removed keys are deleted first, then added keys are inserted, then changed keys get
        // their value updated. Each row is matched by owner foreign key and key column.
        if (ct != null && ct.isTracking()) {
            Collection rem = ct.getRemoved();
            if (rem.size() > 0) {
                // delete removed elements
                Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
                super.whereRefForeignKey(sm, delRow);
                for (Iterator itr = rem.iterator(); itr.hasNext();) {
                    delRow.whereObject(_keyColumn[0], 
                        getKeyDataStoreValue(itr.next()),
                        getKeyDataStoreTypeCode(), null);
                    rm.flushSecondaryRow(delRow);
                }
            }

            Collection add = ct.getAdded();
            if (add.size() > 0) {
                // insert added elements
                Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
                super.setRefForeignKey(sm, addRow);
                Object key;
                for (Iterator itr = add.iterator(); itr.hasNext();) {
                    key = itr.next();
                    // The key comes from the tracker, while the value is read from the current map
                    // with map.get(key).
                    addRow.setObject(_keyColumn[0], 
                        getKeyDataStoreValue(key),
                        getKeyDataStoreTypeCode(), null);
                    addRow.setObject(_valueColumn[0], 
                        getDataStoreValue(map.get(key)),
                        getDataStoreTypeCode(), null);
                    rm.flushSecondaryRow(addRow);
                }
            }

            Collection change = ct.getChanged();
            if (change.size() > 0) {
                // update changed elements
                Row changeRow = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
                super.whereRefForeignKey(sm, changeRow);
                Object key;
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    key = itr.next();
                    // Only the value column is set here, and the key column serves as the WHERE
                    // condition, so the key of a changed entry stays as it is.
                    changeRow.setObject(_valueColumn[0], 
                        getDataStoreValue(map.get(key)),
                        getDataStoreTypeCode(), null);
                    changeRow.whereObject(_keyColumn[0], 
                        getKeyDataStoreValue(key),
                        getKeyDataStoreTypeCode(), null);
                    rm.flushSecondaryRow(changeRow);
                }
            }
        } else {
            // Without tracking, every row of this owner is removed and all current entries are
            // written again. When the map is null, the rows are only deleted.
            delete(sm, rm);
            insert(sm, rm, map);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // delete all rows in map table for this instance
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Embedded nulling and embedded deletion both clear all of the map's rows after the
        // superclass has done its own handling.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

}
