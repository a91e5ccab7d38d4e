/*
 * PrimaryKey is the primary-key constraint of a table and keeps its columns in a sorted TreeSet.
 * The array view of that set is cached and cleared on every change. Adding a column flags it as a
 * primary-key column and, unless the key is logical, marks it not null. Removing a column clears
 * only the primary-key flag. Removing the key cascades: foreign keys that the schema group reports
 * as exported from this key are dropped from their tables, the key's columns are cleared, and then
 * Constraint's own removal runs. refColumns and derefColumns pass ref and deref calls to every
 * current column.
 */
package kodo.jdbc.schema;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ObjectUtils;

import serp.util.Localizer;

public class PrimaryKey
    extends Constraint {

    private static final Localizer _loc = Localizer.forPackage
        (PrimaryKey.primaryKeyClass == null
            ? (PrimaryKey.primaryKeyClass = loadClass
            ("kodo.jdbc.schema.PrimaryKey")) : PrimaryKey.primaryKeyClass);

    private final Set _colSet = new TreeSet();
    private boolean _logical = false;
    private Column[] _cols = null;

    public PrimaryKey(String name, Table table) {
        super(name, table);
    }

    void remove() {
        // Referencing foreign keys are removed from their own tables before this key's columns are
        // cleared.
        ForeignKey[] fks = getTable().getSchema().getSchemaGroup()
            .findExportedForeignKeys(this);
        for (int i = 0; i < fks.length; i++)
            fks[i].getTable().removeForeignKey(fks[i]);
        // Clearing the columns resets each one's primary-key flag through removeColumn.
        setColumns(null);
        super.remove();
    }

    public boolean isLogical() {
        return _logical;
    }

    /**
     * The flag only affects columns added later; columns already marked not null keep that
     * setting.
     */
    public void setLogical(boolean logical) {
        _logical = logical;
    }

    public Column[] getColumns() {
        if (_cols == null)
            _cols = (Column[]) _colSet.toArray(new Column[_colSet.size()]);
        return _cols;
    }

    public void setColumns(Column[] cols) {
        Column[] cur = getColumns();
        for (int i = 0; i < cur.length; i++)
            removeColumn(cur[i]);
        if (cols == null)
            return;

        for (int i = 0; i < cols.length; i++)
            addColumn(cols[i]);
    }

    public void addColumn(Column col) {
        if (col == null || !ObjectUtils.equals(col.getTable(), getTable()))
            throw new IllegalArgumentException(_loc.get("table-mismatch",
                (col == null) ? null : col.getTable(), getTable()));

        // Both flags are set even when the column is already in the set.
        col.setPrimaryKey(true);
        if (!_logical)
            col.setNotNull(true);
        _colSet.add(col);
        _cols = null;
    }

    public boolean removeColumn(Column col) {
        for (Iterator itr = _colSet.iterator(); itr.hasNext();) {
            Column c = (Column) itr.next();
            if (c.equals(col)) {
                // The not-null setting made by addColumn is left as it is.
                c.setPrimaryKey(false);
                itr.remove();
                _cols = null;
                return true;
            }
        }
        return false;
    }

    public boolean containsColumn(Column col) {
        for (Iterator itr = _colSet.iterator(); itr.hasNext();)
            if (itr.next().equals(col))
                return true;
        return false;
    }

    public void refColumns() {
        Column[] cols = getColumns();
        // Every current column gets ref(40). derefColumns makes the matching deref call on the
        // same columns.
        for (int i = 0; i < cols.length; i++)
            cols[i].ref(40);
    }

    public void derefColumns() {
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].deref();
    }

    /**
     * Returns true if specified primary key is equal to this one.
     */
    public boolean equalsPrimaryKey(PrimaryKey pk) {
        if (pk == this)
            return true;
        // Only the columns are compared; the name and the logical flag are ignored.
        if (pk == null)
            return false;

        // check props
        return this.columnsMatch(pk.getColumns());
    }

    /**
     * Returns true if the specified column array is the same as the columns
     * in this primary key.
     */
    public boolean columnsMatch(Column[] pkCols) {
        Column[] cols = this.getColumns();

        // The match is positional and ignores case, so the same full names in a different order
        // give false.
        if (cols.length != pkCols.length)
            return false;

        for (int col = 0; col < cols.length; col++) {
            if (!cols[col].getFullName().equalsIgnoreCase
                (pkCols[col].getFullName()))
                return false;
        }
        return true;
    }

    // cached class literal for the localizer lookup
    static Class primaryKeyClass;

    /**
     * A ClassNotFoundException is turned into NoClassDefFoundError for the static localizer setup.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
