package kodo.jdbc.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import kodo.datacache.SQLCounter;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.TestPMs;
import kodo.test.Base;
import kodo.util.LockTimedOutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JDBCLockManagerImpl on PostgreSQL: a write lock selects the row for
 * update, so a second manager's write lock waits and times out; a read
 * lock takes no row lock. Loads at the write level select for update.
 */
public class JDBCLockManagerTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;
    private static Object _oid;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("postgresql", null);
        _props.setProperty("javax.jdo.option.ConnectionDriverName",
            SQLCounter.class.getName());
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/jdbc/runtime/JDBCLockManagerTest.mapping)");
        _props.setProperty("kodo.LockManager",
            JDBCLockManagerImpl.class.getName());
        // A short timeout keeps the blocked write lock in testRowLock from hanging the test.
        _props.setProperty("kodo.LockTimeout", "1000");
        // Datastore (non-optimistic) transactions, so reads take the configured lock level.
        _props.setProperty("javax.jdo.option.Optimistic", "false");
        // Dropped first, since the table may remain on the server from an earlier run.
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE JLMT_BASE" });
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE JLMT_BASE (ID BIGINT PRIMARY KEY,"
                + " TYP VARCHAR(255), NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
        _oid = TestPMs.persist(_pmf, new Base("a"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE JLMT_BASE" });
    }

    /**
     * A manager in a transaction whose reads lock at the given level.
     */
    private static PersistenceManagerImpl begin(int readLockLevel) {
        PersistenceManagerImpl pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        pm.getFetchConfiguration().setReadLockLevel(readLockLevel);
        return pm;
    }

    @Test
    public void testRowLock() {
        // Level 20 is the write level and 10 the read level; pm1 keeps the row locked until its
        // commit.
        PersistenceManagerImpl pm1 = begin(20);
        pm1.getObjectById(_oid, true);

        // a read lock does not wait for the row
        PersistenceManagerImpl pm2 = begin(10);
        assertEquals("a", ((Base) pm2.getObjectById(_oid, true)).getName());
        pm2.currentTransaction().rollback();
        pm2.close();

        pm2 = begin(20);
        try {
            pm2.getObjectById(_oid, true);
            fail();
        } catch (LockTimedOutException lte) {
        }
        // pm2 ends before pm1 commits and releases the row.
        pm2.currentTransaction().rollback();
        pm2.close();
        pm1.currentTransaction().commit();
        pm1.close();
    }

    /**
     * A load at the write lock level, fresh or of a field of an instance
     * the manager holds, locks the row with its own select: no extra
     * select for update follows.
     */
    @Test
    public void testLoadForUpdate() {
        PersistenceManagerImpl pm = begin(20);
        SQLCounter.SQL.clear();
        Base base = (Base) pm.getObjectById(_oid, true);
        pm.currentTransaction().commit();
        pm.currentTransaction().begin();
        // Set again after the new begin, so the field read below also loads at the write level.
        pm.getFetchConfiguration().setReadLockLevel(20);
        assertEquals("a", base.getName());
        pm.currentTransaction().commit();
        pm.close();
        String sql = SQLCounter.SQL.toString();
        // Exactly two statements, one select per load, each ending in FOR UPDATE; a separate lock
        // select would make three.
        assertEquals(sql, 2, SQLCounter.SQL.size());
        for (int i = 0; i < 2; i++)
            assertTrue(sql, ((String) SQLCounter.SQL.get(i)).
                endsWith(" FOR UPDATE"));
    }
}
