package kodo.jdbc.runtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.JDOOptimisticVerificationException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Row;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Prepares and runs the statements of flushed rows on one connection, batching consecutive
 * rows with the same SQL within the dictionary's limits.
 */
class PreparedStatementManager
{
    private static final Localizer _loc = Localizer.forPackage
        (PreparedStatementManager.class);

    private final DBDictionary _dict;
    private final Connection _conn;
    private final KodoPersistenceManager _pm;
    private final Collection _exceps = new LinkedList();

    /**
     * The statement of the pending batch, its SQL and its rows.
     */
    private PreparedStatement _batch = null;
    private String _batchSQL = null;
    private final List _batchRows = new ArrayList();

    public PreparedStatementManager(DBDictionary dict, Connection conn,
        KodoPersistenceManager pm) {
        _dict = dict;
        _conn = conn;
        _pm = pm;
    }

    /**
     * Write the given row; a row updating or deleting nothing is an optimistic failure on
     * its failed object. Inserts into tables with auto-increment columns are not batched:
     * after each, the instance's mapping reads back the generated values.
     */
    public void flush(RowImpl row)
        throws SQLException {
        String sql = row.getSQL(_dict);
        Column[] autoInc = (row.getAction() == Row.ACTION_INSERT)
            ? row.getTable().getAutoIncrementColumns() : new Column[0];
        // A zero statement or parameter limit turns batching off. Inserts into tables with
        // auto-increment columns run alone so the generated values can be read back right after
        // each one.
        boolean batch = _dict.getBatchLimit() != 0
            && _dict.getBatchParameterLimit() != 0 && autoInc.length == 0;
        // A different SQL or an unbatched row first runs the pending batch, which keeps statements
        // in the order the rows were flushed.
        if (!batch || !sql.equals(_batchSQL))
            flushBatch();

        if (batch) {
            if (_batch == null) {
                _batch = _conn.prepareStatement(sql);
                _batchSQL = sql;
            }
            row.setParameters(_batch, _dict);
            _batch.addBatch();
            _batchRows.add(row);
            if (isBatchFull(sql))
                flushBatch();
            return;
        }

        PreparedStatement stmnt = _conn.prepareStatement(sql);
        try {
            row.setParameters(stmnt, _dict);
            checkCount(row, stmnt.executeUpdate());
        } finally {
            // Close errors are dropped so they cannot hide the outcome of the update.
            try { stmnt.close(); } catch (SQLException se) {}
        }

        // Plain rows name no instance, so only rows giving one get generated values read back.
        KodoStateManager sm = row.getPrimaryKey();
        for (int i = 0; sm != null && i < autoInc.length; i++)
            ((ClassMapping) sm.getMetaData()).setAutoIncrementValue(sm,
                autoInc[i], _conn);
    }

    /**
     * Whether the pending batch reached the statement or parameter limit.
     */
    private boolean isBatchFull(String sql) {
        int limit = _dict.getBatchLimit();
        // A negative statement limit means no count limit.
        if (limit > 0 && _batchRows.size() >= limit)
            return true;
        limit = _dict.getBatchParameterLimit();
        if (limit < 0)
            return false;
        int params = 0;
        for (int i = 0; i < sql.length(); i++)
            if (sql.charAt(i) == '?')
                params++;
        // Checks whether one more row would pass the limit. For example, 3 markers with 2 rows
        // pending and a limit of 10 gives 9, which is not full; at 3 rows it gives 12, so the
        // batch runs.
        return params * (_batchRows.size() + 1) > limit;
    }

    /**
     * Run the pending batch, if any.
     */
    private void flushBatch()
        throws SQLException {
        if (_batch == null)
            return;
        try {
            int[] counts = _batch.executeBatch();
            // Only counts paired with a row are checked. Driver codes such as SUCCESS_NO_INFO are
            // not 0, so they record no failure.
            for (int i = 0; i < counts.length && i < _batchRows.size(); i++)
                checkCount((RowImpl) _batchRows.get(i), counts[i]);
        } finally {
            try { _batch.close(); } catch (SQLException se) {}
            // Reset even when execution throws, so the next row starts a fresh batch and the
            // failed batch's rows are dropped.
            _batch = null;
            _batchSQL = null;
            _batchRows.clear();
        }
    }

    /**
     * Record an optimistic failure when the row changed nothing and names a failed object.
     */
    private void checkCount(RowImpl row, int count) {
        // Rows without a failed object may change nothing without error.
        if (count == 0 && row.getFailedObject() != null)
            _exceps.add(new JDOOptimisticVerificationException(_loc.get
                ("opt-fail", row.getFailedObject()), row.getFailedObject()));
    }

    /**
     * Run the pending batches and return the exceptions collected.
     */
    public Collection flush() {
        // Errors are collected rather than thrown. The same collection is returned on each call
        // and keeps growing.
        try {
            flushBatch();
        } catch (SQLException se) {
            _exceps.add(se);
        }
        return _exceps;
    }
}
