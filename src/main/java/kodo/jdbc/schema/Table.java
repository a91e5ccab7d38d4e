package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of a {@link Schema}. It owns its columns, its primary key, its
 * foreign keys and its indexes. Columns are kept in the order they were
 * added and are looked up by name regardless of case.
 */
public class Table {

    private final String _name;
    private final Schema _schema;
    /**
     * Keys are upper-cased column names, as for tables in Schema.
     */
    private final Map _cols = new LinkedHashMap();
    private final List _fks = new ArrayList();
    private final List _idxs = new ArrayList();
    private PrimaryKey _pk = null;
    /**
     * Counts every addColumn call and never goes down, so a replacing column gets a new index,
     * larger than those of all earlier columns.
     */
    private int _colCount = 0;

    Table(String name, Schema schema) {
        _name = name;
        _schema = schema;
    }

    public String getName() {
        return _name;
    }

    /**
     * The name qualified by the schema name, when the schema has one.
     */
    public String getFullName() {
        // Without a schema name the bare name is returned, e.g. "T" rather than "null.T".
        String schemaName = _schema.getName();
        if (schemaName == null)
            return _name;
        return schemaName + "." + _name;
    }

    public Schema getSchema() {
        return _schema;
    }

    /**
     * The columns in the order they were added.
     */
    public Column[] getColumns() {
        return (Column[]) _cols.values().toArray(new Column[_cols.size()]);
    }

    /**
     * The column of the given name, or null if there is none or the name is
     * null.
     */
    public Column getColumn(String name) {
        if (name == null)
            return null;
        return (Column) _cols.get(name.toUpperCase());
    }

    /**
     * Add a new column of the given name; it replaces any column of that
     * name.
     */
    public Column addColumn(String name) {
        Column col = new Column(name, this, _colCount++);
        String key = name.toUpperCase();
        // Removing first moves a replaced column to the end of the column order.
        _cols.remove(key);
        _cols.put(key, col);
        return col;
    }

    /**
     * Add a copy of the given column of another table: same name, type,
     * size, decimal digits and not-null setting.
     */
    public Column importColumn(Column col) {
        // The auto-increment flag is not among the copied settings, so the copy starts as a plain
        // column.
        Column copy = addColumn(col.getName());
        copy.setType(col.getType());
        copy.setSize(col.getSize());
        copy.setDecimalDigits(col.getDecimalDigits());
        copy.setNotNull(col.isNotNull());
        return copy;
    }

    /**
     * The columns whose values the database generates.
     */
    public Column[] getAutoIncrementColumns() {
        List autoInc = new ArrayList();
        for (Iterator itr = _cols.values().iterator(); itr.hasNext();) {
            Column col = (Column) itr.next();
            if (col.isAutoIncrement())
                autoInc.add(col);
        }
        return (Column[]) autoInc.toArray(new Column[autoInc.size()]);
    }

    /**
     * The primary key, or null if none.
     */
    public PrimaryKey getPrimaryKey() {
        return _pk;
    }

    /**
     * Add an unnamed primary key, replacing any existing one.
     */
    public PrimaryKey addPrimaryKey() {
        return addPrimaryKey(null);
    }

    /**
     * Add a primary key of the given name, replacing any existing one. The
     * replaced key drops the foreign keys that reference it.
     */
    public PrimaryKey addPrimaryKey(String name) {
        // The old key is removed before the new one is set.
        if (_pk != null)
            _pk.remove();
        _pk = new PrimaryKey(name, this);
        return _pk;
    }

    public ForeignKey[] getForeignKeys() {
        return (ForeignKey[]) _fks.toArray(new ForeignKey[_fks.size()]);
    }

    /**
     * Add an unnamed foreign key.
     */
    public ForeignKey addForeignKey() {
        return addForeignKey(null);
    }

    public ForeignKey addForeignKey(String name) {
        // Foreign keys and indexes are kept in lists, so several may share a name; they stay in
        // the order added.
        ForeignKey fk = new ForeignKey(name, this);
        _fks.add(fk);
        return fk;
    }

    /**
     * Remove the given foreign key; false if it is not in this table.
     */
    public boolean removeForeignKey(ForeignKey fk) {
        // fk.remove() runs only for a key that was in this table.
        if (fk == null || !_fks.remove(fk))
            return false;
        fk.remove();
        return true;
    }

    public Index[] getIndexes() {
        return (Index[]) _idxs.toArray(new Index[_idxs.size()]);
    }

    public Index addIndex(String name) {
        Index idx = new Index(name, this);
        _idxs.add(idx);
        return idx;
    }

    /**
     * Remove the given index; false if it is not in this table.
     */
    public boolean removeIndex(Index idx) {
        // idx.remove() runs only for an index that was in this table.
        if (idx == null || !_idxs.remove(idx))
            return false;
        idx.remove();
        return true;
    }

    public String toString() {
        return getFullName();
    }
}
