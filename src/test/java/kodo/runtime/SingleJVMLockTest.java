package kodo.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.Properties;

import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.test.Base;
import kodo.util.LockTimedOutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * kodo.LockManager=sjvm: an instance read in one manager's transaction is
 * locked; a second manager waits for it and fails after kodo.LockTimeout,
 * or gets it once the first transaction ends.
 */
public class SingleJVMLockTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;
    /**
     * The one row every test locks. Each test ends all its transactions so no lock outlives it.
     */
    private static Object _oid;

    @BeforeClass
    public static void setUp() throws Exception {
        // readers don't wait for writers in the database
        _props = TestPMs.props("hsqldb", "sjvmlocktest;hsqldb.tx=mvcc");
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/runtime/SingleJVMLockTest.mapping)");
        _props.setProperty("kodo.LockManager", "sjvm");
        // In milliseconds: the elapsed time below is measured with currentTimeMillis.
        _props.setProperty("kodo.LockTimeout", "300");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE SJLT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
        // Stored with the name "a", which testWaitAndTimeOut and testHeldInstanceLocks expect, so
        // no test may commit a different name.
        _oid = TestPMs.persist(_pmf, new Base("a"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE SJLT_BASE" });
    }

    @Test
    public void testWaitAndTimeOut() throws Exception {
        final PersistenceManager pm1 = TestPMs.newPM(_pmf);
        pm1.currentTransaction().begin();
        Base base = (Base) pm1.getObjectById(_oid, true);
        // Reads in this manager run at read lock level 10; testWriteLockAtFlush sets level 0 to
        // read without a lock.
        assertEquals(10, ((PersistenceManagerImpl) pm1).getFetchConfiguration().
            getReadLockLevel());

        PersistenceManager pm2 = TestPMs.newPM(_pmf);
        pm2.currentTransaction().begin();
        long start = System.currentTimeMillis();
        try {
            // pm1 holds the lock, so this read waits and then fails.
            pm2.getObjectById(_oid, true);
            fail();
        } catch (LockTimedOutException lte) {
            assertEquals(300, lte.getTimeout());
        }
        // The failure comes only after the full 300 ms wait.
        assertTrue(System.currentTimeMillis() - start >= 300);
        pm2.currentTransaction().rollback();
        pm2.close();

        // a waiting manager gets the lock when the holder commits
        Thread commit = new Thread() {
            public void run() {
                try {
                    // The 200 ms sleep lets pm3 start waiting before pm1 commits; an interrupt
                    // only makes the commit come sooner.
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                }
                // pm1 is committed from this thread while pm3 waits on the main thread.
                pm1.currentTransaction().commit();
            }
        };
        PersistenceManagerImpl pm3 = TestPMs.newPM(_pmf);
        pm3.currentTransaction().begin();
        // Replaces the factory's 300 ms timeout for pm3 only.
        pm3.getFetchConfiguration().setLockTimeout(-1);
        commit.start();
        // Returns once the commit releases pm1's lock.
        assertEquals("a", ((Base) pm3.getObjectById(_oid, true)).getName());
        // Joined before checking pm1, so its commit has finished.
        commit.join();
        assertTrue(!pm1.currentTransaction().isActive());
        pm3.currentTransaction().commit();
        pm3.close();
        pm1.close();
    }

    /**
     * Without read locks, a flushed change takes the write lock.
     */
    @Test
    public void testWriteLockAtFlush() {
        PersistenceManagerImpl pm1 = TestPMs.newPM(_pmf);
        pm1.currentTransaction().begin();
        // Set after begin, so the read below takes no lock.
        pm1.getFetchConfiguration().setReadLockLevel(0);
        Base base = (Base) pm1.getObjectById(_oid, true);
        base.setName("b");

        PersistenceManager pm2 = TestPMs.newPM(_pmf);
        pm2.currentTransaction().begin();
        // pm1 read without a lock, so this read and commit go through.
        pm2.getObjectById(_oid, true);
        pm2.currentTransaction().commit();
        pm2.close();

        // Writing the change takes the write lock, which is held until the rollback.
        pm1.flush();
        assertLocked();
        // The rollback also undoes the flushed name, so the row keeps "a" for the other tests.
        pm1.currentTransaction().rollback();
        pm1.close();
    }

    /**
     * A read that timed out leaves no instance behind: the retry in the
     * same transaction waits for the lock again.
     */
    @Test
    public void testRetryAfterTimeOut() {
        PersistenceManager pm1 = TestPMs.newPM(_pmf);
        pm1.currentTransaction().begin();
        pm1.getObjectById(_oid, true);

        PersistenceManager pm2 = TestPMs.newPM(_pmf);
        pm2.currentTransaction().begin();
        // Both attempts must time out, each after 300 ms. The first failure leaves nothing cached
        // that the second could return.
        for (int i = 0; i < 2; i++) {
            try {
                pm2.getObjectById(_oid, true);
                fail();
            } catch (LockTimedOutException lte) {
            }
        }
        pm2.currentTransaction().rollback();
        pm2.close();
        pm1.currentTransaction().rollback();
        pm1.close();
    }

    /**
     * An instance the manager holds is locked when a later datastore
     * transaction reads it again, by id, through a field of the hollow
     * instance or in a query's result.
     */
    @Test
    public void testHeldInstanceLocks() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        // A datastore transaction; the locks below are taken only in one.
        pm.currentTransaction().setOptimistic(false);
        pm.currentTransaction().begin();
        Base base = (Base) pm.getObjectById(_oid, true);
        // The commit releases the lock and leaves base hollow.
        pm.currentTransaction().commit();

        pm.currentTransaction().begin();
        try {
            pm.getObjectById(_oid, true);
            assertLocked();
            // Each commit releases the lock, so each later check tests a fresh read.
            pm.currentTransaction().commit();
            pm.currentTransaction().begin();
            // Reading a field of the hollow instance loads it and takes the lock.
            assertEquals("a", base.getName());
            assertLocked();
            pm.currentTransaction().commit();
            pm.currentTransaction().begin();
            assertEquals(base, ((Collection) pm.newQuery(Base.class).
                execute()).iterator().next());
            assertLocked();
        } finally {
            // the transaction's connection would hold up the table's drop
            pm.currentTransaction().rollback();
            pm.close();
        }
    }

    /**
     * Another manager's read of the instance times out.
     */
    private static void assertLocked() {
        // A fresh manager, so its read competes with the held lock; this takes at least the 300 ms
        // timeout.
        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        try {
            pm.getObjectById(_oid, true);
            fail();
        } catch (LockTimedOutException lte) {
        } finally {
            // Ended here even when the read did not fail, so this manager holds nothing
            // afterwards.
            pm.currentTransaction().rollback();
            pm.close();
        }
    }
}
