/*
 * Gathers the rows to be written in a flush. Instance rows are found or created through a map
 * keyed by table, action and state manager, and each new row is also appended to the insert,
 * update or delete list, so later requests for the same instance return the row already being
 * filled. Secondary rows and all-rows rows are handed out new and are only recorded when flushed,
 * split by whether their action is delete. The getters return the lists themselves, in the order
 * rows were added.
 */
package kodo.jdbc.runtime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.AbstractRowManager;
import kodo.jdbc.sql.Row;
import kodo.runtime.KodoStateManager;

/**
 * Row manager that keeps every row until the update manager flushes them; instance rows are
 * kept one per table, action and instance.
 */
class StandardRowManager
    extends AbstractRowManager
{
    private final boolean _trackFKs;
    private final Map _rows = new HashMap();
    private final List _inserts = new ArrayList();
    private final List _updates = new ArrayList();
    private final List _deletes = new ArrayList();
    private final List _secondaryUpdates = new ArrayList();
    private final List _secondaryDeletes = new ArrayList();
    private final List _allRowUpdates = new ArrayList();
    private final List _allRowDeletes = new ArrayList();

    /**
     * @param trackFKs whether rows remember their foreign key values for ordering
     * @param autoInc whether auto-increment keys need ordering, which also needs the
     * foreign key values
     */
    public StandardRowManager(boolean trackFKs, boolean autoInc) {
        // Auto-increment ordering forces tracking: trackFKs false with autoInc true still gives
        // true.
        _trackFKs = trackFKs || autoInc;
    }

    public Row getRow(Table table, int action, KodoStateManager sm,
        boolean create) {
        // A List key compares by its elements, so equal table, action and state manager find the
        // same row.
        List key = new ArrayList(3);
        key.add(table);
        key.add(new Integer(action));
        key.add(sm);
        VRow row = (VRow) _rows.get(key);
        if (row == null && create) {
            row = new VRow(table, action, sm, _trackFKs);
            _rows.put(key, row);
            // Any action other than insert or update is filed as a delete.
            if (action == Row.ACTION_INSERT)
                _inserts.add(row);
            else if (action == Row.ACTION_UPDATE)
                _updates.add(row);
            else
                _deletes.add(row);
        }
        // Null when no row exists and create is false.
        return row;
    }

    public Row getSecondaryRow(Table table, int action) {
        // A fresh row on each call; nothing is recorded until flushSecondaryRow.
        return new RowImpl(table, action);
    }

    /**
     * Mappings reuse a secondary row for each element, so a copy is kept.
     */
    public void flushSecondaryRow(Row row)
        throws SQLException {
        RowImpl copy = new RowImpl(row.getTable(), row.getAction());
        ((RowImpl) row).copyInto(copy, false);
        // The copy is stored, so later changes to the caller's row leave recorded rows unchanged.
        row = copy;
        if (row.getAction() == Row.ACTION_DELETE)
            _secondaryDeletes.add(row);
        else
            _secondaryUpdates.add(row);
    }

    public Row getAllRows(Table table, int action) {
        return new RowImpl(table, action);
    }

    public void flushAllRows(Row row)
        throws SQLException {
        // Stored without copying, so later changes to the row show in the list.
        if (row.getAction() == Row.ACTION_DELETE)
            _allRowDeletes.add(row);
        else
            _allRowUpdates.add(row);
    }

    /**
     * The live list, not a copy; callers see rows added later.
     */
    public Collection getAllRowDeletes() {
        return _allRowDeletes;
    }

    public Collection getSecondaryDeletes() {
        return _secondaryDeletes;
    }

    public Collection getAllRowUpdates() {
        return _allRowUpdates;
    }

    public Collection getInserts() {
        return _inserts;
    }

    public Collection getUpdates() {
        return _updates;
    }

    public Collection getDeletes() {
        return _deletes;
    }

    public Collection getSecondaryUpdates() {
        return _secondaryUpdates;
    }
}
