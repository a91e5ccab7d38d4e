/*
 * Maps a map-valued field whose values are persistent objects into a secondary table: each entry
 * becomes one row holding the owner's reference foreign key, a key column and foreign key columns
 * pointing at the value object's primary key. map() builds these schema components and
 * fromMappingInfo looks up existing ones, and both store them in _keyColumn and _fk, which every
 * later method reads. Loading selects the key column and joins through _fk to the element mapping.
 * insert writes one row per entry, update applies tracked changes or rewrites everything, and
 * delete removes all rows for the owner.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * <p>Abstract map field mapping that provides
 * table creation support for specifying the map's value via joining against
 * a single related column, as well as a corresponding column foreign key
 * field for the key.</p>
 */
public abstract class ColumnToManyMapFieldMapping
    extends AbstractMapFieldMapping {

    /**
     * Attribute name registered by addMappingInfoAttributes alongside the key and value column
     * attribute names.
     */
    static final String ATTR_VALCONST = "value-constant";

    /**
     * Kept as a one-element array so getKeyColumns and Mappings.checkIndex can take it directly as
     * a column array; getKeyColumn and setKeyColumn read and write slot 0.
     */
    private final Column[] _keyColumn = new Column[1];
    /**
     * Foreign key from the map table to the element's table; it stays null until map(),
     * fromMappingInfo or setForeignKey sets it, so it must be set before schema referencing,
     * loading or writing.
     */
    private ForeignKey _fk = null;

    public ColumnToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Return the column storing the map key.
     */
    public Column getKeyColumn() {
        return _keyColumn[0];
    }

    /**
     * Set the column storing the map key. Used in mapping definition.
     */
    public void setKeyColumn(Column col) {
        _keyColumn[0] = col;
    }

    /**
     * Return the foreign key from the table joined against.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * Set the foreign key from the table joins against.
     */
    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * By default, use the key's declared type code.
     */
    protected int getKeyDataStoreTypeCode() {
        return getKeyTypeCode();
    }

    /**
     * The jdbc type of the key column.
     */
    protected int getKeyJDBCType() {
        DBDictionary dict = getDBDictionary();
        // A key size of LOB is passed as a flag to the dictionary when choosing the JDBC type.
        return dict.getJDBCType(getKeyDataStoreTypeCode(), 
            getKeySize() == Mappings.LOB);
    }

    ///////////////////////
    // Mapping rectification
    ///////////////////////

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Records the key column name and the value foreign key so fromMappingInfo can rebuild the
        // same mapping; _keyColumn[0] must already be set.
        info.addAttribute("key-column", _keyColumn[0].getName());
        Mappings.setForeignKey(info, "value", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // element must be a persistent class
        if (getElementTypeCode() != JDOTypes.PC)
            throw Mappings.invalidMapping("not-nmany-map", this,
                ColumnToManyMapFieldMapping.class);
        // The element type check runs before the superclass reads the info, so a non-persistent
        // element fails before any superclass processing.
        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        // The key column must already exist in the field's table and be compatible with the JDBC
        // type and size derived from the key's type code; an absent or incompatible column gives
        // the same bad-key-col error.
        Column keyColumn = table.getColumn(info.
            getAttribute("key-column"));
        if (keyColumn == null || !keyColumn.
            isCompatible(getKeyJDBCType(), getKeySize())) {
            throw Mappings.invalidMapping("bad-key-col", this,
                ColumnToManyMapFieldMapping.class);
        }

        Table toTable = getElementTypeMapping().getTable();
        ForeignKey fk = Mappings.getForeignKey(this, info, "value",
            table, toTable);
        // Both fields are assigned only after both lookups succeed, so an invalid key column
        // leaves the previous key column and foreign key untouched.
        _keyColumn[0] = keyColumn;
        _fk = fk;

        // When adapting, the index checks pass Mappings.DEFAULT for both key and value, whereas
        // map() passes FALSE for the key and TRUE for the value columns.
        if (adapt) {
            Mappings.checkIndex(this, "key", getKeyIndexed(),
                _keyColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, "value", getElementIndexed(),
                _fk.getColumns(), Mappings.DEFAULT);

            // use element to set FK delete action
            if (getElementDeleteAction() != 0) {
                _fk.setDeleteAction(getElementDeleteAction());
                _fk.setDeferred(isElementDeleteActionDeferred());
            }
        }
    }

    /**
     * Adds this mapping's key, value and value-constant attribute names to those the superclass
     * understands.
     */
    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add("value-column");
        attrs.add(ATTR_VALCONST);
    }

    ////////////////////
    // Schema creation
    ////////////////////

    public boolean map() {
        // Returns false, creating nothing, when the element type code is not PC or the superclass
        // cannot map.
        if (getElementTypeCode() != JDOTypes.PC)
            return false;
        if (!super.map())
            return false;

        Table table = getTable();

        Column keyColumn = Mappings.createColumn(this, "key",
            getKeyJDBCType(), getKeySize(), table);

        ClassMapping relMapping = getElementTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();

        // make FK from this class to related class
        DBDictionary dict = getDBDictionary();
        // One foreign key is named from the field name plus "_value"; for a related class with
        // primary key columns ID and VER, the loop adds columns named ID_value and VER_value after
        // dictionary validation, each copying its primary key column's type, size and decimal
        // digits and joined to it.
        ForeignKey fk = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_value", table, relMapping.getTable()));
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(pkCols[i].
                getName() + "_value", table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }

        // set delete action
        int deleteAction = getElementDeleteAction();
        // A zero delete action is not applied to the new key, but deferral is copied from the
        // element setting either way.
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);
        fk.setDeferred(isElementDeleteActionDeferred());

        _keyColumn[0] = keyColumn;
        _fk = fk;

        // For a freshly created mapping the key column defaults to no index and the value columns
        // default to an index, subject to the field's own indexed settings.
        Mappings.checkIndex(this, "key", getKeyIndexed(),
            _keyColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "value", getElementIndexed(),
            _fk.getColumns(), Mappings.TRUE);
        return true;
    }

    /**
     * Marks the key column, the foreign key and its columns as referenced, on top of what the
     * superclass references.
     */
    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyColumn[0].ref();
        _fk.ref();
        _fk.refColumns();
    }

    ////////////////////
    // Column retrieval
    ////////////////////

    public Column[] getColumns() {
        // The field's value columns are the foreign key's local columns; getKeyColumns returns the
        // internal one-element array itself, so writing into it changes the key column.
        return _fk.getColumns();
    }

    public Column[] getKeyColumns() {
        return _keyColumn;
    }

    /////////////////
    // Eager joining
    /////////////////

    public void joinRelation(Joins joins) {
        joins.joinRelation(getName(), _fk, false, false);
    }

    /////////////////
    // Subclass hooks
    /////////////////

    /**
     * Returns the element object converted to the matching value of its
     * primary key columns.
     */
    public Object getDataStoreValue(Object val) {
        // Converts a value object to data-store form against the primary key columns that _fk
        // references.
        return getElementTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // Loads the element object from the current result using the element type's class mapping.
        return store.load(getElementTypeMapping(), fetch, res);
    }

    ///////////
    // Loading
    ///////////

    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // One select per load: the key column, a restriction to the owner's primary key, then a
        // join through _fk that adds the element's columns, giving a single result.
        Select sel = new Select(store.getConfiguration());
        sel.select(_keyColumn[0]);
        super.wherePrimaryKey(sel, sm);
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);

        // eager mode depends on whether the field is a large result set
        int eager = (isLRS()) ? 1 : 2;
        sel.select(getElementTypeMapping(), 3, store, fetch,
            eager, joins);
        return new Result[]{ store.getResult(sel) };
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // Uses the same join as getResults but with eager code 0, adding element columns to a
        // select the caller builds; selectKeys adds only the key column.
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);
        sel.select(getElementTypeMapping(), 3, store, fetch,
            0, joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        sel.select(_keyColumn[0]);
    }

    //////////////////
    // Insert support
    //////////////////

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // The superclass insert runs first, then the field's current map is fetched from the state
        // manager by field index.
        super.insert(sm, rm);
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no rows.
        if (map == null || map.size() <= 0)
            return;
        // One row is reused: the owner reference is set once, then each entry overwrites the key
        // and value foreign key before a flush, so {a=X, b=Y} flushes twice, with key a and X's
        // state manager, then key b and Y's.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);

        KodoPersistenceManager pm = sm.getPersistenceManager();
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            row.setObject(_keyColumn[0], getKeyDataStoreValue
                (entry.getKey()), getKeyDataStoreTypeCode(), null);
            row.setForeignKey(_fk, pm.getStateManager(entry.getValue()));
            rm.flushSecondaryRow(row);
        }
    }

    //////////////////
    // Update support
    //////////////////

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // Changes are tracked only when the map is a proxy owned by this state manager at this
        // field index; otherwise ct stays null.
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }
        // Without active tracking, all of the owner's rows are deleted and the whole map is
        // reinserted, so a null or empty map leaves no rows.
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        Collection change = ct.getChanged();
        // Only when the foreign key's delete action code is ACTION_NONE are changed entries updated
        // in place. Otherwise each changed key is deleted below and then inserted again with its
        // new value.
        boolean canChange = _fk.getDeleteAction() == ForeignKey.ACTION_NONE;

        // change
        KodoPersistenceManager pm = sm.getPersistenceManager();
        Object key;
        // Each changed key gets an update that sets its new value foreign key, restricted by the
        // owner reference and the key column.
        if (change.size() > 0 && canChange) {
            Row changeRow = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, changeRow);
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                key = itr.next();
                changeRow.setForeignKey(_fk, pm.getStateManager
                    (map.get(key)));
                changeRow.whereObject(_keyColumn[0], getKeyDataStoreValue
                    (key), getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(changeRow);
            }
        }

        // remove
        Collection rem = ct.getRemoved();
        // Deletes removed keys and, when in-place updates are not allowed, changed keys too; the
        // owner restriction is set once and the key restriction is reset before each flush.
        if (rem.size() > 0 || (!canChange && change.size() > 0)) {
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                delRow.whereObject(_keyColumn[0], getKeyDataStoreValue
                    (itr.next()), getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(delRow);
            }
            if (!canChange) {
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    delRow.whereObject(_keyColumn[0], getKeyDataStoreValue
                        (itr.next()), getKeyDataStoreTypeCode(), null);
                    rm.flushSecondaryRow(delRow);
                }
            }
        }

        // add
        Collection add = ct.getAdded();
        // Inserts added entries and, without in-place updates, reinserts changed ones with their
        // current values; since the deletes above are issued first, a changed key k becomes a
        // delete of k followed by an insert of k with map.get(k).
        if (add.size() > 0 || (!canChange && change.size() > 0)) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            for (Iterator itr = add.iterator(); itr.hasNext();) {
                key = itr.next();
                addRow.setObject(_keyColumn[0], getKeyDataStoreValue
                    (key), getKeyDataStoreTypeCode(), null);
                addRow.setForeignKey(_fk, pm.getStateManager
                    (map.get(key)));
                rm.flushSecondaryRow(addRow);
            }
            if (!canChange) {
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    key = itr.next();
                    addRow.setObject(_keyColumn[0], getKeyDataStoreValue
                        (key), getKeyDataStoreTypeCode(), null);
                    addRow.setForeignKey(_fk, pm.getStateManager
                        (map.get(key)));
                    rm.flushSecondaryRow(addRow);
                }
            }
        }
    }

    //////////////////
    // Delete support
    //////////////////

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Removes every row in the field's table whose owner reference matches sm in one all-rows
        // delete, not entry by entry.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Nulling an embedded owner also removes all its map rows after the superclass work.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Deleting an embedded owner removes all its map rows after the superclass delete.
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
}
