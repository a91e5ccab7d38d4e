package kodo.jdbc.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.SQLBuffer;

/**
 * Sequence factory that numbers per primary key column one past the larger of the column's
 * largest value, read at each call, and the last value it handed out. Also used where the
 * database generates the key after insert (auto-increment columns): the number is then only a
 * placeholder until the insert.
 */
public class SimpleSequenceFactory
    implements SequenceFactory {

    /**
     * Primary key column to the last value handed out.
     */
    private final Map _last = new HashMap();

    /**
     * Synchronized so that concurrent callers on one factory read and update _last together and
     * never get the same value.
     */
    public synchronized long getNext(ClassMapping mapping,
        JDBCStoreManager store)
        throws SQLException {
        // Only the first primary key column is numbered.
        Column col = mapping.getPrimaryKeyColumns()[0];
        Long last = (Long) _last.get(col);
        long next = getMax(col, store) + 1;
        // e.g. max 10 and last 12 gives 13; max 20 and last 12 gives 21. Values handed out but not
        // yet inserted are so never repeated.
        if (last != null && last.longValue() >= next)
            next = last.longValue() + 1;
        _last.put(col, new Long(next));
        return next;
    }

    /**
     * The largest value in the column, 0 if it holds none.
     */
    private static long getMax(Column col, JDBCStoreManager store)
        throws SQLException {
        DBDictionary dict = store.getConfiguration().getDBDictionaryInstance();
        SQLBuffer sql = new SQLBuffer(dict).append("SELECT MAX(").
            append(col).append(") FROM ").append(col.getTable());
        Connection conn = store.getJDBCConnection();
        try {
            PreparedStatement stmnt = sql.prepareStatement(conn);
            try {
                ResultSet rs = stmnt.executeQuery();
                // MAX over an empty table is SQL NULL, which getLong reads as 0, so the first
                // value is 1.
                return (rs.next()) ? rs.getLong(1) : 0;
            } finally {
                stmnt.close();
            }
        } finally {
            conn.close();
        }
    }
}
