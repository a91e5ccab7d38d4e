/*
 * Checks optimistic commits against one Base row whose mapping comes from the file named in the
 * properties. setUp runs once for the class: it creates SIVT_BASE, builds the factory and persists
 * the single Base whose id the test reuses. tearDown closes the factory before dropping the table.
 * dbName reads NAME over its own JDBC connection, so it reports what the database holds, not what
 * a manager has cached.
 */
package kodo.jdbc.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.TestPMs;
import kodo.test.Base;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The state-image version indicator: an optimistic update checks that the
 * changed fields still hold the values loaded; a concurrent change of one
 * of them fails the commit.
 */
public class StateImageVersionIndicatorTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;
    private static Object _oid;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "stateimagetest");
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + " FileName=kodo/jdbc/meta/StateImageVersionIndicatorTest.mapping)");
        // With optimistic transactions no row lock is held, so only the commit-time check can
        // catch the outside update.
        _props.setProperty("javax.jdo.option.Optimistic", "true");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE SIVT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
        _oid = TestPMs.persist(_pmf, new Base("a"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE SIVT_BASE" });
    }

    private static String dbName() throws Exception {
        Connection conn = TestPMs.connect(_props);
        try {
            ResultSet rs = conn.createStatement().executeQuery
                ("SELECT NAME FROM SIVT_BASE");
            rs.next();
            // The table holds one row, so the first row is the persisted Base.
            return rs.getString(1);
        } finally {
            conn.close();
        }
    }

    @Test
    public void testImageCheck() throws Exception {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        ((Base) pm.getObjectById(_oid, true)).setName("b");
        pm.currentTransaction().commit();
        // The first commit goes through: nothing touched the row between load and commit.
        assertEquals("b", dbName());

        // the row changes under a loaded instance
        pm.currentTransaction().begin();
        Base base = (Base) pm.getObjectById(_oid, true);
        assertEquals("b", base.getName());
        // This runs on a separate connection after the load, so NAME in the row no longer equals
        // the loaded "b".
        TestPMs.sql(_props, false, new String[]{
            "UPDATE SIVT_BASE SET NAME = 'x'" });
        base.setName("c");
        try {
            pm.currentTransaction().commit();
            fail();
        } catch (JDOOptimisticVerificationException ove) {
        }
        // The failed commit left the row alone: the outside value "x" is still there, not "c".
        assertEquals("x", dbName());
        pm.close();
    }
}
