package kodo.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.TestPMs;
import kodo.test.Base;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the managed transaction mode a persistence manager used inside a JTA
 * transaction of a standalone transaction manager, found by the default
 * (automatic) managed runtime, stores its changes when the JTA transaction
 * commits and drops them when it rolls back.
 */
public class ManagedTransactionsTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;
    private static TransactionManager _tm;
    private static String _prevNaming;

    @BeforeClass
    public static void setUp() throws Exception {
        // Naming is installed and the manager bound before the factory exists, so the automatic
        // runtime can find it.
        _prevNaming = TestNaming.install();
        _tm = new TransactionManagerImpl();
        new InitialContext().bind("java:/TransactionManager", _tm);

        _props = TestPMs.props("hsqldb", "e9managed");
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + " FileName=kodo/ee/ManagedTransactionsTest.mapping)");
        _props.setProperty("kodo.TransactionMode", "managed");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE E9MT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE E9MT_BASE" });
        TestNaming.uninstall(_prevNaming);
    }

    /**
     * Leave no JTA transaction on the thread after a failure.
     */
    @After
    public void endTransaction() throws Exception {
        // A leftover JTA transaction would make the next test's begin fail, because the thread
        // would already be in one.
        if (_tm.getTransaction() != null)
            _tm.rollback();
    }

    /**
     * The number of stored rows, read by plain JDBC.
     */
    private static int count() throws Exception {
        Connection conn = TestPMs.connect(_props);
        try {
            ResultSet rs = conn.createStatement().executeQuery
                ("SELECT COUNT(*) FROM E9MT_BASE");
            rs.next();
            return rs.getInt(1);
        } finally {
            conn.close();
        }
    }

    @Test
    public void testCommitAndRollback() throws Exception {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        _tm.begin();
        pm.makePersistent(new Base("committed"));
        // The manager was obtained before begin, yet joins the JTA transaction on first use.
        assertTrue(pm.currentTransaction().isActive());
        _tm.commit();
        assertFalse(pm.currentTransaction().isActive());
        assertEquals(1, count());

        _tm.begin();
        Base rolledBack = new Base("rolled back");
        pm.makePersistent(rolledBack);
        // Flushing writes the row before the rollback, so the rollback must undo database work,
        // not just memory.
        pm.flush();
        _tm.rollback();
        assertFalse(pm.currentTransaction().isActive());
        // A new instance rolled back becomes transient again.
        assertFalse(JDOHelper.isPersistent(rolledBack));
        assertEquals(1, count());
        pm.close();
    }

    /**
     * A change the manager cannot write makes the JTA transaction roll
     * back; the manager is free for the next one.
     */
    @Test
    public void testFailedFlushRollsBack() throws Exception {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        _tm.begin();
        // 300 characters exceeds the VARCHAR(255) column, so the write fails at commit and the JTA
        // transaction rolls back.
        pm.makePersistent(new Base(new String(new char[300]).replace('\0',
            'x')));
        try {
            _tm.commit();
            fail("committed");
        } catch (RollbackException re) {
        }
        // After the failed commit the manager's transaction is over, leaving it free for the next
        // one.
        assertFalse(pm.currentTransaction().isActive());
        pm.close();
    }

    /**
     * A manager handed out inside a JTA transaction is already in it, is
     * the one handed out for it again, and closes when it completes; a
     * held manager's instance can be written first thing in a new one.
     */
    @Test
    public void testJoinWhenHandedOut() throws Exception {
        _tm.begin();
        PersistenceManager pm = TestPMs.newPM(_pmf);
        assertTrue(pm.currentTransaction().isActive());
        // Inside one JTA transaction the factory hands out the same manager again.
        assertSame(pm, TestPMs.newPM(_pmf));
        Base base = new Base("joined");
        pm.makePersistent(base);
        Object oid = pm.getObjectId(base);
        // Closing inside the transaction is deferred; the manager closes only when the transaction
        // completes, as checked below.
        pm.close();
        _tm.commit();
        assertTrue(pm.isClosed());

        // Obtained outside any transaction; the instance it loads is written first thing after
        // begin.
        pm = TestPMs.newPM(_pmf);
        base = (Base) pm.getObjectById(oid, true);
        _tm.begin();
        base.setName("written");
        _tm.commit();
        _tm.begin();
        assertEquals("written", base.getName());
        // Deleted so that count() in testCommitAndRollback sees only its own row, whatever order
        // the tests run in.
        pm.deletePersistent(base);
        _tm.commit();
        pm.close();
    }
}
