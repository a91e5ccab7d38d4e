/*
 * Stores a map field whose keys are persistent objects and whose values are scalars in a secondary
 * table. Each map entry becomes one row holding the owner's reference, a foreign key to the key
 * class's table, and a value column. Either fromMappingInfo (read from stored mapping info) or map
 * (generate the schema) must run first, because they fill _fk and _valueColumn, which every later
 * method dereferences. Loading selects the value column joined through _fk to the key class.
 * Writing inserts one row per entry, and updates by diff when the field holds its own tracking
 * proxy.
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
 * Maps a Map of relation keys to scalar values to a relation table.
 *
 * @nojavadoc
 */
public abstract class ManyToColumnMapFieldMapping
    extends AbstractMapFieldMapping {

    /** XML attribute storing the map key constant. */
    static final String ATTR_KEYCONST = "key-constant";

    /**
     * A one-element array so that getColumns and Mappings.checkIndex can use it directly as a
     * Column[]; getColumns returns this same array, not a copy.
     */
    private final Column[] _valueColumn = new Column[1];
    /**
     * Stays null until map or fromMappingInfo succeeds; getKeyColumns, joins, row writes and
     * refSchemaComponents all dereference it.
     */
    private ForeignKey _fk = null;

    public ManyToColumnMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The foreign key to this related type.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * Set the foreign key to the related type.
     */
    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * The value column.
     */
    public Column getValueColumn() {
        return _valueColumn[0];
    }

    /**
     * Set the value column.
     */
    public void setValueColumn(Column col) {
        _valueColumn[0] = col;
    }

    /**
     * Since we're a value mapping, return the element type code from the
     * superclass as our data store type code.
     */
    protected int getDataStoreTypeCode() {
        // This code is what getJDBCType passes to the dictionary and what every row.setObject call
        // for the value column passes.
        return getElementTypeCode();
    }

    /**
     * Return the jdbc type of the field.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // The LOB flag is true only when the element size equals Mappings.LOB, so the dictionary
        // can choose a large-object JDBC type.
        return dict.getJDBCType(getDataStoreTypeCode(),
            getElementSize() == Mappings.LOB);
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Needs a completed mapping, since _valueColumn[0] is dereferenced on the next line; the
        // foreign key is written under the "key" prefix.
        Mappings.setForeignKey(info, "key", _fk);
        info.addAttribute("value-column", _valueColumn[0].getName());
    }

    /**
     * The key type check runs before super.fromMappingInfo, so a map whose keys are not type code
     * PC fails before any table or column lookup.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // keys must be persistent-capable types
        if (getKeyTypeCode() != JDOTypes.PC)
            throw Mappings.invalidMapping("not-manyn-map", this,
                ManyToColumnMapFieldMapping.class);

        // The superclass runs first so that getTable below returns the mapped table.
        super.fromMappingInfo(info, adapt);
        Table table = getTable();

        // get value columns
        Column valueColumn = table.getColumn(info.getAttribute("value-column"));
        // A missing column name and a column whose type or size doesn't match both end in the same
        // "bad-value-col" error.
        if (valueColumn == null || !valueColumn.isCompatible(getJDBCType(),
            getElementSize()))
            throw Mappings.invalidMapping("bad-value-col", this,
                ManyToColumnMapFieldMapping.class);

        // get foreign keys from info
        Table toTable = getKeyTypeMapping().getTable();
        // Resolves the "key" foreign key that joins this table to the key class's table.
        ForeignKey fk = Mappings.getForeignKey(this, info, "key",
            table, toTable);

        // The fields are assigned only after every check has passed, so a thrown invalid mapping
        // leaves the previous values unchanged.
        _valueColumn[0] = valueColumn;
        _fk = fk;
        // Index checks and delete behavior apply only when adapting the schema, and use DEFAULT
        // rather than the TRUE/FALSE defaults used in map.
        if (adapt) {
            Mappings.checkIndex(this, "value", getElementIndexed(), 
                _valueColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, "key", getKeyIndexed(), _fk.getColumns(), Mappings.DEFAULT);

			// Set delete behavior
			if (getKeyDeleteAction() != 0) {
				// Deferral is set only when a delete action is given, whereas map sets it
				// unconditionally.
				_fk.setDeleteAction(getKeyDeleteAction());
                _fk.setDeferred(isKeyDeleteActionDeferred());
            }
		}
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add("key-constant");
        attrs.add("value-column");
    }

    /**
     * Returns false instead of throwing when keys are not type code PC or the superclass cannot
     * map, so the caller can try another mapping.
     */
    public boolean map() {
        // keys must be persistent-capable types
        if (getKeyTypeCode() != JDOTypes.PC)
            return false;

        // The superclass must map the owner's table first; a false from it aborts this mapping,
        // and no columns are added.
        if (!super.map())
            return false;

        Table table = getTable();

        // map column to value type
        Column valueColumn = Mappings.createColumn(this, "value",
            getJDBCType(), getElementSize(), table);
        
        // make columns and foreign keys to table and related table
        ClassMapping relMapping = getKeyTypeMapping();
        // Every primary key column of the key class gets a matching column here, so compound keys
        // are supported.
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        
        DBDictionary dict = getDBDictionary();
        // The name is the field name plus "_key", adjusted by the dictionary; for a field "prices"
        // it is "prices_key" if that name is valid.
        ForeignKey fk = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_key", table, relMapping.getTable()));
            
        for (int i = 0; i < pkCols.length; i++) {
            // A related primary key column "ID" yields "ID_key" here, and the new column copies
            // its type, size and decimal digits.
            String colName = dict.getValidColumnName(pkCols[i].getName()
                + "_key", table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }

        // Set delete behavior
		int deleteAction = getKeyDeleteAction();
		// A delete action of 0 leaves the foreign key's action as it is.
		if (deleteAction != 0) {
			fk.setDeleteAction(deleteAction);
		}
        fk.setDeferred(isKeyDeleteActionDeferred());
		
        _fk = fk;
        _valueColumn[0] = valueColumn;

        // With no explicit setting, the value column is not indexed and the key columns are
        // indexed.
        Mappings.checkIndex(this, "value", getElementIndexed(), _valueColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "key", getKeyIndexed(), _fk.getColumns(), Mappings.TRUE);
        return true;
    }

    /**
     * Marks the value column, the foreign key and its columns as used, alongside whatever the
     * superclass marks.
     */
    public void refSchemaComponents() {
        super.refSchemaComponents();
        _valueColumn[0].ref();
        _fk.ref();
        _fk.refColumns();
    }

    public Column[] getColumns() {
        return _valueColumn;
    }

    public Column[] getKeyColumns() {
        return _fk.getColumns();
    }

    public void joinKeyRelation(Joins joins) {
        // A join named after this field, from the table to the key class through _fk.
        joins.joinRelation(getName(), _fk, false, false);
    }

    public Object getKeyDataStoreValue(Object val) {
        // Turns a key object into its data store form, keyed by the columns _fk references in the
        // key class's table.
        return getKeyTypeMapping().getDataStoreValue(val, _fk.
            getPrimaryKeyColumns());
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        return store.load(getKeyTypeMapping(), fetch, res);
    }

    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // A single select fetches each entry's value and, through the join, its key object, so one
        // result gives both sides of every entry.
        Select sel = new Select(store.getConfiguration());
        sel.select(_valueColumn[0]);
        super.wherePrimaryKey(sel, sm);

        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);
        // The eager argument is 1 for large-result-set fields and 2 otherwise; selectKeys passes
        // 0.
        int eager = isLRS() ? 1 : 2;
        sel.select(getKeyTypeMapping(), 3, store, fetch,
            eager, joins);

        // select the value column together with the related keys
        return new Result[]{ store.getResult(sel) };
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        sel.select(_valueColumn[0]);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _fk, false, false);
        sel.select(getKeyTypeMapping(), 3, store, fetch, 
            0, joins);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // The superclass handles its own rows first, then the map entries are written.
        super.insert(sm, rm);
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no rows.
        if (map == null || map.size() <= 0)
            return;

        // map each entry of the map to the current pc
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);

        // for each key, set key and value columns and flush
        KodoPersistenceManager pm = sm.getPersistenceManager();
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next(); 
            row.setObject(_valueColumn[0], getDataStoreValue(entry.getValue()),
                getDataStoreTypeCode(), null);
            // The key object's state manager supplies the foreign key values for the row.
            row.setForeignKey(_fk, pm.getStateManager(entry.getKey()));
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        Map map = (Map) sm.fetchObject(getIndex());

        // if the map is a proxy, we can save just the diff
        ChangeTracker ct = null;
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            // The tracker is used only when the proxy belongs to this state manager at this field
            // index.
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // can't do differential?  just delete and insert from scratch
        if (ct == null || !ct.isTracking()) {
            // Without a usable tracker, every existing row for the owner is deleted and the whole
            // map is inserted again.
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        KodoPersistenceManager pm = sm.getPersistenceManager();
        // Removed keys: delete the row matching both the owner and the key's foreign key.
        Collection rem = ct.getRemoved();
        if (rem.size() > 0) {
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator i = rem.iterator(); i.hasNext(); ) {
                delRow.whereForeignKey(_fk, pm.getStateManager(i.next()));
                rm.flushSecondaryRow(delRow);
            }
        }
        // Added keys: insert the owner reference, the key, and the key's current value from the
        // map.
        Collection add = ct.getAdded();
        if (add.size() > 0) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            for (Iterator i = add.iterator(); i.hasNext(); ) {
                Object key = i.next();
                addRow.setForeignKey(_fk, pm.getStateManager(key));
                addRow.setObject(_valueColumn[0], 
                    getDataStoreValue(map.get(key)), getDataStoreTypeCode(), 
                    null);
                rm.flushSecondaryRow(addRow);
            }
        }
        // Changed keys: update the value column in the row matching the owner and the key.
        Collection change = ct.getChanged();
        if (change.size() > 0) {
            Row changeRow = rm.getSecondaryRow(getTable(),
                Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, changeRow);
            for (Iterator i = change.iterator(); i.hasNext(); ) {
                Object key = i.next();
                changeRow.setObject(_valueColumn[0], 
                    getDataStoreValue(map.get(key)), 
                    getDataStoreTypeCode(), null);
                changeRow.whereForeignKey(_fk, pm.getStateManager(key));
                rm.flushSecondaryRow(changeRow);
            }
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Deletes every row of the table that references the owner, whatever its key.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // An embedded field being nulled also loses all of its map rows.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Deleting the embedded owner removes its map rows after the superclass's own work.
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
}
