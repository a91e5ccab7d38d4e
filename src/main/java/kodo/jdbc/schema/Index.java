/*
 * Index models a named index on one table: a uniqueness flag plus a set of that table's columns.
 * The columns live in a TreeSet, so they are ordered by Column's natural ordering rather than by
 * insertion order. getColumns builds an array from that set and caches it, and every add or remove
 * clears the cache. equalsIndex and columnsMatch compare two indexes by name, uniqueness and the
 * position-by-position full names of their columns.
 */
package kodo.jdbc.schema;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ObjectUtils;

import serp.util.Localizer;

public class Index {
    /**
     * indexClass has no initializer, so the class literal stored here while _loc is built is not
     * reset later in static initialization.
     */
    private static final Localizer _loc = Localizer.forPackage
        (Index.indexClass == null ? (Index.indexClass = loadClass
            ("kodo.jdbc.schema.Index")) : Index.indexClass);

    private final String _name;
    /**
     * A TreeSet drops duplicates and needs every added Column to be mutually comparable with the
     * others.
     */
    private final Set _colSet = new TreeSet();
    private Table _table = null;
    private boolean _unique = false;
    /**
     * A null value means the cached array is stale and getColumns must rebuild it.
     */
    private Column[] _cols = null;

    Index(String name, Table table) {
        _name = name;
        _table = table;
    }

    void remove() {
        _table = null;
    }

    public Table getTable() {
        return _table;
    }

    public String getName() {
        return _name;
    }

    /**
     * For example, schema "S" and index "IDX" give "S.IDX", and a null schema name gives just
     * "IDX".
     */
    public String getFullName() {
        String schemaName = getTable().getSchema().getName();
        if (schemaName != null)
            return schemaName + "." + getName();
        return getName();
    }

    public boolean isUnique() {
        return _unique;
    }

    public void setUnique(boolean unique) {
        _unique = unique;
    }

    public Column[] getColumns() {
        if (_cols == null)
            _cols = (Column[]) _colSet.toArray(new Column[_colSet.size()]);
        // The cached array itself is returned, so repeated calls share one instance until the
        // columns change.
        return _cols;
    }

    public void setColumns(Column[] cols) {
        // cur keeps the old array even though each removeColumn call nulls _cols. A null cols
        // therefore just clears the index.
        Column[] cur = getColumns();
        for (int i = 0; i < cur.length; i++)
            removeColumn(cur[i]);
        if (cols == null)
            return;

        for (int i = 0; i < cols.length; i++)
            addColumn(cols[i]);
    }

    public void addColumn(Column col) {
        // ObjectUtils.equals treats two null tables as equal. A null column is always rejected.
        if (col == null || !ObjectUtils.equals(_table, col.getTable()))
            throw new IllegalArgumentException(_loc.get("table-mismatch",
                (col == null) ? null : col.getTable(), _table));

        _colSet.add(col);
        // The cache is cleared even when the set already held an equal column and did not change.
        _cols = null;
    }

    public boolean removeColumn(Column col) {
        // The search is linear and matches with equals, not with the TreeSet's ordering.
        for (Iterator itr = _colSet.iterator(); itr.hasNext();) {
            Column c = (Column) itr.next();
            if (c.equals(col)) {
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

    /**
     * Names are compared case-sensitively here, while equalsIndex ignores case.
     */
    public int compareTo(Object other) {
        // sort by name
        return getName().compareTo(((Index) other).getName());
    }

    public String toString() {
        return getFullName();
    }

    /**
     * Returns true if specified index is equal to this one.
     */
    public boolean equalsIndex(Index idx) {
        if (idx == this)
            return true;
        if (idx == null)
            return false;
        // check props
        if (!this.getName().equalsIgnoreCase(idx.getName()))
            return false;
        if (this.isUnique() != idx.isUnique())
            return false;
        if (!this.columnsMatch(idx.getColumns()))
            return false;

        return true;
    }

    /**
     * Returns true if the specified column array is the same as the columns
     * in this Index.
     */
    public boolean columnsMatch(Column[] idxCols) {
        Column[] cols = this.getColumns();

        // For example, [S.T.A, S.T.B] against [s.t.a, s.t.b] matches, but against [S.T.B, S.T.A]
        // it does not, because order matters.
        if (cols.length != idxCols.length)
            return false;

        for (int col = 0; col < cols.length; col++) {
            if (!cols[col].getFullName().equalsIgnoreCase
                (idxCols[col].getFullName()))
                return false;
        }
        return true;
    }

    // cached class literal for the localizer lookup
    static Class indexClass;

    /**
     * A missing class is turned into NoClassDefFoundError, which is an Error rather than a checked
     * exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
