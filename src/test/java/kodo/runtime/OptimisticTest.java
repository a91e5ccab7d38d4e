/*
 * Builds a factory whose managers default to optimistic transactions that keep values after commit
 * and do not restore them on rollback, then plays two managers against one stored row. store
 * persists through TestPMs, and nameInDatabase reads the NAME column over its own JDBC connection,
 * so each assertion checks the database rather than either manager's instances. The single test
 * depends on the order of its commits: pm2 commits first, pm1's commit then fails and is retried,
 * and pm2's retained instance is in turn stale for a delete.
 */
package kodo.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.test.Base;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Optimistic transactions: a change committed by another manager after
 * this one read the instance makes this one's commit fail through the
 * version column, and rolls its transaction back.
 */
public class OptimisticTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "optimistictest");
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/runtime/OptimisticTest.mapping)");
        // Optimistic by default, so the version read at load time is checked at commit.
        _props.setProperty("javax.jdo.option.Optimistic", "true");
        // Retained values keep b2's fields after pm2 commits, which is what lets the later delete
        // act on a stale instance.
        _props.setProperty("javax.jdo.option.RetainValues", "true");
        // Rollback does not put old field values back; after the failed commit b1 shows the
        // committed name, as the retry checks.
        _props.setProperty("javax.jdo.option.RestoreValues", "false");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE OPTT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER, VERSN INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE OPTT_BASE" });
    }

    /**
     * Store a new instance with the given name; return its id.
     */
    private static Object store(String name) {
        return TestPMs.persist(_pmf, new Base(name));
    }

    private static String nameInDatabase(Object oid) throws Exception {
        Connection conn = TestPMs.connect(_props);
        try {
            ResultSet rs = conn.createStatement().executeQuery
                ("SELECT NAME FROM OPTT_BASE WHERE ID = "
                + ((kodo.util.Id) oid).id);
            rs.next();
            return rs.getString(1);
        } finally {
            conn.close();
        }
    }

    @Test
    public void testConcurrentUpdateFails() throws Exception {
        Object oid = store("v0");
        PersistenceManager pm1 = TestPMs.newPM(_pmf);
        PersistenceManager pm2 = TestPMs.newPM(_pmf);

        pm1.currentTransaction().begin();
        // Both managers read the row at the same version before either one commits.
        Base b1 = (Base) pm1.getObjectById(oid, true);
        b1.setName("pm1");
        pm2.currentTransaction().begin();
        Base b2 = (Base) pm2.getObjectById(oid, true);
        b2.setName("pm2");
        // pm2 commits first, raising the version past the one pm1 read.
        pm2.currentTransaction().commit();

        try {
            pm1.currentTransaction().commit();
            fail("stale update committed");
        } catch (JDOOptimisticVerificationException ove) {
        }
        // The failed commit also ends pm1's transaction.
        assertFalse(pm1.currentTransaction().isActive());
        assertEquals("pm2", nameInDatabase(oid));

        // the failed instance reads the committed state afresh, and a
        // second attempt now succeeds
        pm1.currentTransaction().begin();
        // b1 shows pm2's name, so the failed instance now holds the committed state and not pm1's
        // own change.
        assertEquals("pm2", b1.getName());
        b1.setName("pm1 again");
        // This commit passes because b1 now carries the current version.
        pm1.currentTransaction().commit();
        assertEquals("pm1 again", nameInDatabase(oid));

        // pm2's retained instance is now stale too: deleting it fails
        pm2.currentTransaction().begin();
        // b2 still holds the version from before pm1's retry, so deleting it fails verification.
        pm2.deletePersistent(b2);
        try {
            pm2.currentTransaction().commit();
            fail("stale delete committed");
        } catch (JDOOptimisticVerificationException ove) {
            // The nested failure names b2 itself.
            assertSame(b2, ((JDOOptimisticVerificationException)
                ove.getNestedExceptions()[0]).getFailedObject());
        }
        // The row is unchanged: pm2's delete was never applied.
        assertEquals("pm1 again", nameInDatabase(oid));
        pm1.close();
        pm2.close();
    }
}
