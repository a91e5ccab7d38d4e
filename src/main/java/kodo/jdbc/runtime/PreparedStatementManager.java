package kodo.jdbc.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.sql.DBDictionary;
import kodo.runtime.KodoPersistenceManager;

/**
 * Prepares and runs the statements of flushed rows on one connection, batching consecutive
 * rows with the same SQL within the dictionary's limits.
 */
class PreparedStatementManager
{
    private final DBDictionary _dict;
    private final Connection _conn;
    private final KodoPersistenceManager _pm;

    public PreparedStatementManager(DBDictionary dict, Connection conn,
        KodoPersistenceManager pm) {
        _dict = dict;
        _conn = conn;
        _pm = pm;
    }

    /**
     * Write the given row; a row updating or deleting nothing is an optimistic failure on
     * its failed object.
     */
    public void flush(RowImpl row)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Run the pending batches and return the exceptions collected.
     */
    public Collection flush() {
        throw new UnsupportedOperationException("#4");
    }
}
