package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A join from local columns of a table to the primary key columns of
 * another table. Besides column pairs it can carry constant joins: a
 * constant value for a local column, or a constant value for a target
 * column.
 */
public class ForeignKey
    extends Constraint {

    /**
     * No database action: the key is only logical.
     */
    public static final int ACTION_NONE = 1;
    /**
     * Deleting a referenced row fails.
     */
    public static final int ACTION_EXCEPTION = 2;
    /**
     * Deleting a referenced row deletes the referencing rows.
     */
    public static final int ACTION_CASCADE = 3;
    /**
     * Deleting a referenced row nulls the referencing columns.
     */
    public static final int ACTION_NULL = 4;
    /**
     * Deleting a referenced row sets the referencing columns to their
     * defaults.
     */
    public static final int ACTION_DEFAULT = 5;

    private static final Column[] EMPTY_COLUMNS = new Column[0];

    /**
     * _cols and _pkCols are parallel: index i of each forms one pair, and join keeps them the same
     * length.
     */
    private final List _cols = new ArrayList();
    private final List _pkCols = new ArrayList();
    /**
     * Linked maps keep constants in the order they were set; getConstantColumns and
     * getPrimaryKeyTable rely on that order.
     */
    private final Map _consts = new LinkedHashMap();
    private final Map _pkConsts = new LinkedHashMap();
    private int _deleteAction = ACTION_NONE;
    private boolean _deferred = false;

    ForeignKey(String name, Table table) {
        super(name, table);
    }

    /**
     * The local join columns, in pair order with
     * {@link #getPrimaryKeyColumns}.
     */
    public Column[] getColumns() {
        // A new array each call; an empty key returns the shared empty array.
        return (Column[]) _cols.toArray(EMPTY_COLUMNS);
    }

    /**
     * The target columns, in pair order with {@link #getColumns}.
     */
    public Column[] getPrimaryKeyColumns() {
        return (Column[]) _pkCols.toArray(EMPTY_COLUMNS);
    }

    /**
     * The table this key joins to, taken from its target columns; null if
     * it has none.
     */
    public Table getPrimaryKeyTable() {
        // Column joins win over constant joins. With only constants, the table of the first
        // constant target column is used.
        if (!_pkCols.isEmpty())
            return ((Column) _pkCols.get(0)).getTable();
        if (!_pkConsts.isEmpty())
            return ((Column) _pkConsts.keySet().iterator().next()).getTable();
        return null;
    }

    /**
     * The local column joined to the given target column, or null.
     */
    public Column getColumn(Column pkCol) {
        // Column does not override equals, so lookups are by identity.
        int idx = _pkCols.indexOf(pkCol);
        return (idx == -1) ? null : (Column) _cols.get(idx);
    }

    /**
     * The target column joined to the given local column, or null.
     */
    public Column getPrimaryKeyColumn(Column col) {
        int idx = _cols.indexOf(col);
        return (idx == -1) ? null : (Column) _pkCols.get(idx);
    }

    /**
     * Add a join from the given local column to the given target column.
     * A local column already joined is joined to the new target instead.
     */
    public void join(Column col, Column pkCol) {
        // Rejoining a local column replaces its target in place, keeping its pair position. A
        // target column may appear in several pairs.
        int idx = _cols.indexOf(col);
        if (idx != -1) {
            _pkCols.set(idx, pkCol);
            return;
        }
        _cols.add(col);
        _pkCols.add(pkCol);
    }

    /**
     * Replace the column joins with the given pairs.
     */
    public void setJoins(Column[] cols, Column[] pkCols) {
        _cols.clear();
        _pkCols.clear();
        // A null cols clears all joins. pkCols must be at least as long as cols.
        for (int i = 0; cols != null && i < cols.length; i++)
            join(cols[i], pkCols[i]);
    }

    /**
     * Replace the constant joins of local columns: each local column must
     * hold the value at the same index.
     */
    public void setConstantJoins(Column[] cols, Object[] consts) {
        _consts.clear();
        // A column given twice keeps the later value but its first position.
        for (int i = 0; cols != null && i < cols.length; i++)
            _consts.put(cols[i], consts[i]);
    }

    /**
     * Replace the constant joins of target columns: each target column must
     * hold the value at the same index.
     */
    public void setConstantJoins(Object[] consts, Column[] pkCols) {
        _pkConsts.clear();
        for (int i = 0; pkCols != null && i < pkCols.length; i++)
            _pkConsts.put(pkCols[i], consts[i]);
    }

    /**
     * The local columns joined to constants.
     */
    public Column[] getConstantColumns() {
        return (Column[]) _consts.keySet().toArray(EMPTY_COLUMNS);
    }

    /**
     * The constant of the given local column.
     */
    public Object getConstant(Column col) {
        return _consts.get(col);
    }

    /**
     * The target columns joined to constants.
     */
    public Column[] getConstantPrimaryKeyColumns() {
        return (Column[]) _pkConsts.keySet().toArray(EMPTY_COLUMNS);
    }

    /**
     * The constant of the given target column.
     */
    public Object getPrimaryKeyConstant(Column pkCol) {
        return _pkConsts.get(pkCol);
    }

    /**
     * Whether the column joins of this key are exactly the given pairs, in
     * any order. Constant joins are not compared.
     */
    public boolean columnsMatch(Column[] cols, Column[] pkCols) {
        // The order of pairs does not matter. For example, a key a->x, b->y matches ({b, a}, {y,
        // x}).
        if (cols.length != _cols.size() || pkCols.length != cols.length)
            return false;
        for (int i = 0; i < cols.length; i++)
            if (getPrimaryKeyColumn(cols[i]) != pkCols[i])
                return false;
        return true;
    }

    /**
     * Whether the given column is a local column of this key, joined to a
     * column or to a constant.
     */
    public boolean containsColumn(Column col) {
        // Target columns joined to constants are not local, so they do not count here.
        return _cols.contains(col) || _consts.containsKey(col);
    }

    /**
     * One of the <code>ACTION_</code> constants; {@link #ACTION_NONE} by
     * default.
     */
    public int getDeleteAction() {
        return _deleteAction;
    }

    public void setDeleteAction(int action) {
        _deleteAction = action;
    }

    /**
     * Whether the database checks this key only at commit.
     */
    public boolean isDeferred() {
        return _deferred;
    }

    public void setDeferred(boolean deferred) {
        _deferred = deferred;
    }

    /**
     * Reference the local columns, joined to columns or to constants.
     * Balanced by {@link #derefColumns}.
     */
    public void refColumns() {
        // A column joined both to a column and to a constant is referenced twice; derefColumns
        // releases both.
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].ref();
        cols = getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].ref();
    }

    /**
     * Release the references taken by {@link #refColumns}.
     */
    public void derefColumns() {
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].deref();
        cols = getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].deref();
    }
}
