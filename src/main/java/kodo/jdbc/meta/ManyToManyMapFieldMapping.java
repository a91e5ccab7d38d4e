/*
 * Maps a map field whose keys and values are both persistence-capable objects onto a separate
 * table with one row per entry. Each row holds the owner reference written by the superclass plus
 * two foreign keys, one to the key class's table and one to the value class's table. Either map(),
 * which builds those foreign keys from the related classes' primary keys, or fromMappingInfo(),
 * which reads them from mapping info, must run first, because every later method uses _keyFK and
 * _valFK. Loading runs two selects over the table, one for keys and one for values. Writing
 * inserts every entry, applies only tracked changes when it can, or deletes and reinserts all rows
 * for the owner.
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
 *  Mapping for a sparse PCObject -> PCObject map stored in a 
 *  separate table with two foreign keys.
 *
 */
public class ManyToManyMapFieldMapping
    extends AbstractMapFieldMapping
{
    public static final String TYPE = "many-many-map";
    static final String ATTR_KEYCONST = "key-constant";
    static final String ATTR_VALCONST = "value-constant";

    /**
     * Foreign key from the map table to the key class's table. It stays null until map() or
     * fromMappingInfo() assigns it, so methods that use it, such as getKeyColumns, throw
     * NullPointerException before then.
     */
    private ForeignKey _keyFK = null;
    private ForeignKey _valFK = null;

    public ManyToManyMapFieldMapping(FieldMetaData meta)
    {
        super(meta);
    }

    public ForeignKey getKeyForeignKey()
    {
        return _keyFK;
    }

    public void setKeyForeignKey(ForeignKey fk)
    {
        _keyFK = fk;
    }

    public ForeignKey getValueForeignKey()
    {
        return _valFK;
    }

    public void setValueForeignKey(ForeignKey fk)
    {
        _valFK = fk;
    }
    
    public String getMappingType()
    {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info)
    {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, "key", _keyFK);
        Mappings.setForeignKey(info, "value", _valFK);
    }

    /**
     * Unlike map(), which quietly returns false, this throws the not-mm-map error when either side
     * is not a persistence-capable type, and it does so before the superclass reads any of the
     * info.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt)
    {
        // both key and value must be persistence-capable types
        if (getKeyTypeCode() != JDOTypes.PC 
            || getElementTypeCode() != JDOTypes.PC)
            throw Mappings.invalidMapping
                ("not-mm-map", this, ManyToManyMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        Table toTable = getKeyTypeMapping().getTable();
        ForeignKey keyFK = Mappings.getForeignKey(this, info, "key", table,
            toTable);

        toTable = getElementTypeMapping().getTable();
        ForeignKey valFK = Mappings.getForeignKey(this, info, "value", table,
            toTable);

        // The fields are assigned only after both lookups have returned, so if the value lookup
        // throws, the previously held foreign keys stay as they were.
        _keyFK = keyFK;
        _valFK = valFK;

        // Only when adapting are indexes checked, here with Mappings.DEFAULT, and delete actions
        // copied onto the foreign keys. A configured action of 0 leaves the action read from the
        // info untouched, and it also leaves the deferred flag untouched.
        if (adapt) {
            Mappings.checkIndex(this, "key", getKeyIndexed(), 
                _keyFK.getColumns(), Mappings.DEFAULT);
            Mappings.checkIndex(this, "value", getElementIndexed(), 
                _valFK.getColumns(), Mappings.DEFAULT);

            if (getKeyDeleteAction() != 0) {
                _keyFK.setDeleteAction(getKeyDeleteAction());
                _keyFK.setDeferred(isKeyDeleteActionDeferred());
            }
            if (getElementDeleteAction() != 0) {
                _valFK.setDeleteAction(getElementDeleteAction());
                _valFK.setDeferred(isElementDeleteActionDeferred());
            }
        }
    }

    public void addMappingInfoAttributes(Collection attrs)
    {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add(ATTR_KEYCONST);
        attrs.add("value-column");
        attrs.add(ATTR_VALCONST);
    }

    public boolean map()
    {
        // A non-PC key or value simply means this mapping does not apply, so false lets the caller
        // try another mapping.
        if (getKeyTypeCode() != JDOTypes.PC 
            || getElementTypeCode() != JDOTypes.PC)
            return false;

        if (!super.map()) 
            return false;

        Table table = getTable();
        ClassMapping relMapping = getKeyTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        DBDictionary dict = getDBDictionary();
        ForeignKey keyFK = table.addForeignKey(dict.getValidForeignKeyName
            (getName() + "_key", table, relMapping.getTable()));
        String colName;
        Column col;

        // Adds one column for each primary-key column of the key class, with the suffix "_key" and
        // the same type, size and decimal digits, then joins it to that column. For example, a key
        // class keyed by ID gets a column ID_key, or whatever valid name the dictionary
        // substitutes. A composite primary key gives a composite foreign key.
        for (int i = 0; i < pkCols.length; i++) {
            colName = dict.getValidColumnName(pkCols[i].getName() + "_key",
                table);
            col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            keyFK.join(col, pkCols[i]);   
        }
        int deleteAction = getKeyDeleteAction();
        if (deleteAction != 0)
            keyFK.setDeleteAction(deleteAction);
        // The deferred flag is set even when no delete action was configured, whereas the action
        // itself is set only when it is nonzero.
        keyFK.setDeferred(isKeyDeleteActionDeferred());

        relMapping = getElementTypeMapping();
        pkCols = relMapping.getPrimaryKeyColumns();
        ForeignKey valFK = table.addForeignKey(dict.getValidForeignKeyName
            (getName() + "_value", table, relMapping.getTable()));

        // The same column scheme as for the key, but with the suffix "_value" and built from the
        // element class's primary key.
        for (int i = 0; i < pkCols.length; i++) {
            colName = dict.getValidColumnName(pkCols[i].getName() + "_value",
                table);
            col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            valFK.join(col, pkCols[i]);   
        }
        deleteAction = getElementDeleteAction();
        if (deleteAction != 0)
            valFK.setDeleteAction(deleteAction);
        valFK.setDeferred(isElementDeleteActionDeferred());

        _keyFK = keyFK;
        _valFK = valFK;
        // New mappings check the indexes with Mappings.TRUE, whereas fromMappingInfo uses
        // Mappings.DEFAULT.
        Mappings.checkIndex(this, "key", getKeyIndexed(), _keyFK.getColumns(),
            Mappings.TRUE);
        Mappings.checkIndex(this, "value", getElementIndexed(), 
            _valFK.getColumns(), Mappings.TRUE);
        return true;
    }

    public void refSchemaComponents()
    {
        super.refSchemaComponents();
        _keyFK.ref();
        _keyFK.refColumns();
        _valFK.ref();
        _valFK.refColumns();
    }

    /**
     * The value columns act as the field's main columns, and the key columns are exposed
     * separately through getKeyColumns.
     */
    public Column[] getColumns()
    {
        return _valFK.getColumns();
    }

    public Column[] getKeyColumns()
    {
        return _keyFK.getColumns();
    }

    public Object getDataStoreValue(Object val)
    {
        // The value is converted against the columns the value foreign key points to in the
        // element class's table, not against this table's own columns.
        return getElementTypeMapping().getDataStoreValue(val,
            _valFK.getPrimaryKeyColumns());
    }

    public Object getKeyDataStoreValue(Object val)
    {
        return getKeyTypeMapping().getDataStoreValue(val,
            _keyFK.getPrimaryKeyColumns());
    }

    public void joinRelation(Joins joins)
    {
        joins.joinRelation(getName(), _valFK, false, false);
    }

    public void joinKeyRelation(Joins joins)
    {
        // The ":key" suffix gives the key join a name distinct from the value join, which uses the
        // bare field name.
        joins.joinRelation(getName() + ":key", _keyFK, false, false);
    }

    public Object loadProjection(JDBCStoreManager store, 
        JDBCFetchConfiguration fetch,  Result res)
        throws SQLException
    {
        return store.load(getElementTypeMapping(), fetch, res);
    }

    public Object loadKeyProjection(JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        return store.load(getKeyTypeMapping(), fetch, res);
    }

    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch)
        throws SQLException
    {
        // The eager argument is 1 when isLRS() is true and 2 otherwise. selectValues and
        // selectKeys pass 0 instead.
        int eager = (isLRS()) ? 1 : 2;

        Joins joins;
        Select keySel = new Select(store.getConfiguration());
        super.wherePrimaryKey(keySel, sm);
        joins = keySel.newJoins();
        joins.joinRelation(getName(), _keyFK, false, false);
        keySel.select(getKeyTypeMapping(), 3, store,
            fetch, eager, joins);
        // Key rows come back in ascending order of the key foreign key columns, the same order the
        // value select below uses.
        keySel.orderBy(_keyFK.getColumns(), true);

        // values are ordered by the key columns so they line up with the keys
        Select valSel = new Select(store.getConfiguration());
        super.wherePrimaryKey(valSel, sm);
        joins = valSel.newJoins();
        joins.joinRelation(getName(), _valFK, false, false);
        valSel.select(getElementTypeMapping(), 3, store, 
            fetch, eager, joins);
        valSel.orderBy(_keyFK.getColumns(), true);

        Result keyRes = null;
        Result valRes = null;

        // If the second query fails, the first result is closed before the exception is rethrown.
        // On success the caller owns both results and must close them.
        try {
            keyRes = store.getResult(keySel);
            valRes = store.getResult(valSel);
            return new Result[]{ keyRes, valRes };
        } catch (SQLException se) {
            if (keyRes != null)
                keyRes.close();
            if (valRes != null)
                valRes.close();
            throw se;
        }
    }

    protected void selectValues(Select sel, KodoStateManager sm, 
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
    {
        // Unlike getResults, this adds the value join to a select the caller supplies rather than
        // issuing its own query.
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _valFK, false, false);
        sel.select(getElementTypeMapping(), 3, store, fetch, 
            0, joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
    {
        Joins joins = sel.newJoins();
        joins.joinRelation(getName(), _keyFK, false, false);
        sel.select(getKeyTypeMapping(), 3, store, fetch, 
            0, joins);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        super.insert(sm, rm);

        // The superclass insert runs first, and then the current map is read from the state
        // manager and turned into rows.
        Map map = (Map) sm.fetchObject(getIndex());
        insert(sm, rm, map);
    }

    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException
    {
        // A null or empty map writes no rows.
        if (map == null || map.size() <= 0)
            return;

        // A single row is reused. The owner reference is set once, and each entry then overwrites
        // the two foreign keys and flushes, so every entry must be flushed before the next one
        // overwrites it.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);

        Map.Entry entry;
        KodoPersistenceManager pm = sm.getPersistenceManager();
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            // Keys and values are written through the state managers the persistence manager
            // returns for those objects.
            row.setForeignKey(_keyFK, pm.getStateManager(entry.getKey()));
            row.setForeignKey(_valFK, pm.getStateManager(entry.getValue()));
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        super.update(sm, rm);

        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // Change tracking is used only when the map is a proxy that Proxies.isOwner ties to this
        // state manager and field index. Any other map leaves ct null.
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // if can't track changes, delete and re-insert
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        // if several new adds, might be wise to delete and reset;  but for
        // now just add
        Collection change = ct.getChanged();
        Row row;
        // In-place value update is used only when the value foreign key's delete action
        // is ACTION_NONE; otherwise a changed entry is deleted and then reinserted.
        boolean canChange = _valFK.getDeleteAction() == ForeignKey.ACTION_NONE;
        KodoPersistenceManager pm = sm.getPersistenceManager();
        Object key;
        // Each changed key gets an update that rewrites the value foreign key in the row matching
        // both the owner and that key. The map lookup gives the key's current value.
        if (change.size() > 0 && canChange) {
            row = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, row);
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                key = itr.next();
                row.setForeignKey(_valFK, pm.getStateManager(map.get(key)));
                row.whereForeignKey(_keyFK, pm.getStateManager(key));
                rm.flushSecondaryRow(row);
            }
        }

        // if can't change value in-place, just delete rows that
        // have been removed or modified
        Collection rem = ct.getRemoved();
        // Example with removed {a}, changed {b} and canChange false: this deletes the rows for a
        // and b, and the block below then inserts the added keys plus b with its current value.
        // With canChange true, b was already updated above and only a is deleted.
        if (rem.size() > 0 || (!canChange && change.size() > 0)) {
            row = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, row);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                row.whereForeignKey(_keyFK, pm.getStateManager(itr.next()));
                rm.flushSecondaryRow(row);
            }
            if (!canChange) {
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    row.whereForeignKey(_keyFK, pm.getStateManager(itr.next()));
                    rm.flushSecondaryRow(row);
                }
            }
        }

        // add all new rows, and any modified rows if we couldn't set in place
        Collection add = ct.getAdded();
        // Inserts use the values now in the map, so for a changed key the new row holds its
        // current value.
        if (add.size() > 0 || (!canChange && change.size() > 0)) {
            row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, row);

            for (Iterator itr = add.iterator(); itr.hasNext();) {
                key = itr.next();
                row.setForeignKey(_keyFK, pm.getStateManager(key));
                row.setForeignKey(_valFK, pm.getStateManager(map.get(key)));
                rm.flushSecondaryRow(row);
            }
            if (!canChange) {
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    key = itr.next();
                    row.setForeignKey(_keyFK, pm.getStateManager(key));
                    row.setForeignKey(_valFK, pm.getStateManager(map.get(key)));
                    rm.flushSecondaryRow(row);
                }
            }
        }
    }

    public void delete (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        // Deletes every row of the table that carries this owner's reference in a single statement
        // row, without needing to know the map's entries.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        // After the superclass handles the embedded null, the owner's map rows are removed so no
        // entries remain for it.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        // The map rows are removed after the superclass's embedded delete, in the same way as in
        // nullEmbedded.
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
}
