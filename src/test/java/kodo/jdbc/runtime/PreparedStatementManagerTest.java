/*
 * Writes rows to an HSQLDB table through PreparedStatementManager with the dictionary's batch
 * limit set to two, then checks the table's row count and the errors the final flush returns. Rows
 * are handed over one at a time with flush(row), and the manager may hold some of them back. The
 * no-argument flush() sends what is still pending and returns the collected exceptions. The table
 * is created on the live connection and also described in a SchemaGroup so rows can name its
 * columns. It is dropped in the finally block.
 */
package kodo.jdbc.runtime;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.jdo.JDOOptimisticVerificationException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.jdbc.sql.Row;
import kodo.runtime.TestPMs;

import org.junit.Test;

/**
 * Batching of rows with the same SQL up to the dictionary's limit (as a licence with the
 * batching capability allows), and a row that changes nothing reported on its failed object.
 */
public class PreparedStatementManagerTest {

    /**
     * Counts through the same connection the manager writes on, so the result shows only what the
     * manager has actually sent.
     */
    private static int count(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery
            ("SELECT COUNT(*) FROM PSM_T");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void testBatchLimitAndFailedRow() throws SQLException {
        Connection conn = TestPMs.connect(TestPMs.props("hsqldb", "psmtest"));
        try {
            conn.createStatement().executeUpdate("CREATE TABLE PSM_T "
                + "(ID INTEGER PRIMARY KEY, NAME VARCHAR(20))");
            Table table = new SchemaGroup().addSchema(null).addTable("PSM_T");
            Column id = table.addColumn("ID");
            Column name = table.addColumn("NAME");
            DBDictionary dict = new HSQLDictionary();
            // With a limit of two, the count right after the loop is two, so one of the three
            // inserts is still held by the manager at that point.
            dict.setBatchLimit(2);
            PreparedStatementManager psMgr = new PreparedStatementManager(dict,
                conn, null);

            for (int i = 1; i <= 3; i++) {
                RowImpl row = new RowImpl(table, Row.ACTION_INSERT);
                row.setInt(id, i);
                row.setString(name, (i == 2) ? null : "n" + i);
                psMgr.flush(row);
            }
            assertEquals(2, count(conn));

            // a column set to null twice (by two fields sharing it) holds equal values
            VRow vrow = new VRow(table, Row.ACTION_INSERT, null, false);
            vrow.setInt(id, 4);
            vrow.setNull(name);
            vrow.setString(name, null);
            psMgr.flush(vrow);
            RowImpl row = new RowImpl(table, Row.ACTION_UPDATE);
            row.setString(name, "x");
            // The WHERE clause asks for ID 9, which no row has, so the update changes nothing and
            // comes back as an optimistic failure carrying the object set below.
            row.whereObject(id, new Integer(9), 5, null);
            row.setFailedObject("gone");
            psMgr.flush(row);
            // Sends the rows still held and returns the errors; four rows means IDs 1 to 4 were
            // all inserted, and the single exception is the update's.
            Collection exceps = psMgr.flush();
            assertEquals(4, count(conn));
            assertEquals(1, exceps.size());
            assertEquals("gone", ((JDOOptimisticVerificationException)
                exceps.iterator().next()).getFailedObject());
        } finally {
            conn.createStatement().executeUpdate("DROP TABLE PSM_T");
            conn.close();
        }
    }
}
