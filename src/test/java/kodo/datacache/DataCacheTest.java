/*
 * Sets SQLCounter as the JDBC driver, so each read can count the SQL it prepared; a count of 0
 * means the data cache answered the read. The table is created once. Each test builds its own
 * factory from a copy of the shared settings, with kodo.DataCache set, and closes it in a finally
 * block. hitAndEvict checks each step in turn: a miss and then a hit, eviction on rename, explicit
 * eviction, and removal of a deleted instance. testZeroTimeout expects SQL on every read.
 */
package kodo.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.TestPMs;
import kodo.test.Base;
import kodo.test.Sub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With kodo.DataCache=true a second persistence manager reads a cached
 * instance without SQL; a commit that changes it evicts it.
 */
public class DataCacheTest {

    /**
     * Base settings; each test copies them before changing any.
     */
    private static Properties _props;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "datacachetest");
        // Every connection the factories open is a proxy from SQLCounter that records prepared
        // SQL.
        _props.setProperty("javax.jdo.option.ConnectionDriverName",
            SQLCounter.class.getName());
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/datacache/DataCacheTest.mapping)");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE DCT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // No factory is closed here; each test closes its own.
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE DCT_BASE" });
    }

    /**
     * Store a Sub named "a" through a new factory with the given data cache
     * setting; return its id.
     */
    public static Object store(JDBCPersistenceManagerFactory pmf) {
        // Persists a Sub named "a" with number 7, which read expects, and returns its id.
        return TestPMs.persist(pmf, new Sub("a", 7));
    }

    /**
     * Read the instance through a new manager; return the SQL count.
     */
    public static int read(JDBCPersistenceManagerFactory pmf, Object oid,
        String name) {
        // Cleared before the manager opens, so the count covers only this read.
        SQLCounter.SQL.clear();
        PersistenceManager pm = TestPMs.newPM(pmf);
        Sub sub = (Sub) pm.getObjectById(oid, true);
        assertEquals(name, sub.getName());
        assertEquals(7, sub.getNumber());
        pm.close();
        return SQLCounter.SQL.size();
    }

    /**
     * Renames in its own committed transaction, so the cached entry is changed.
     */
    public static void rename(JDBCPersistenceManagerFactory pmf, Object oid,
        String name) {
        PersistenceManager pm = TestPMs.newPM(pmf);
        pm.currentTransaction().begin();
        ((Base) pm.getObjectById(oid, true)).setName(name);
        pm.currentTransaction().commit();
        pm.close();
    }

    @Test
    public void testCacheHitAndEviction() {
        hitAndEvict("true");
    }

    /**
     * The same through the distributed cache API (its stand-in).
     */
    @Test
    public void testTangosolCache() {
        hitAndEvict("tangosol");
    }

    /**
     * kodo.DataCacheTimeout=0: entries expire at once with either cache,
     * so every read goes to the database.
     */
    @Test
    public void testZeroTimeout() {
        String[] caches = { "true", "tangosol" };
        // Runs the same checks for both cache settings.
        for (int i = 0; i < caches.length; i++) {
            Properties props = new Properties();
            // Copying leaves the shared _props untouched for the other tests.
            props.putAll(_props);
            props.setProperty("kodo.DataCache", caches[i]);
            props.setProperty("kodo.DataCacheTimeout", "0");
            JDBCPersistenceManagerFactory pmf = TestPMs.newFactory(props);
            try {
                Object oid = store(pmf);
                assertTrue(read(pmf, oid, "a") > 0);
                // With a timeout of 0, even the second read needs SQL; the message names the cache
                // setting that failed.
                assertTrue(caches[i], read(pmf, oid, "a") > 0);
            } finally {
                pmf.close();
            }
        }
    }

    /**
     * Expected counts in order: above 0 (miss), 0 (hit), rename, above 0, 0, explicit evict, above
     * 0.
     */
    private void hitAndEvict(String dataCache) {
        Properties props = new Properties();
        props.putAll(_props);
        props.setProperty("kodo.DataCache", dataCache);
        JDBCPersistenceManagerFactory pmf = TestPMs.newFactory(props);
        try {
            Object oid = store(pmf);
            assertTrue(read(pmf, oid, "a") > 0);
            // The same id through a new manager causes no SQL, so it was read from the cache.
            assertEquals(0, read(pmf, oid, "a"));
            rename(pmf, oid, "b");
            // The commit in rename evicted the entry, so this read hits the database and sees "b".
            assertTrue(read(pmf, oid, "b") > 0);
            assertEquals(0, read(pmf, oid, "b"));
            // Evicting through the factory's data store cache forces the next read back to SQL.
            pmf.getDataStoreCache().evict(oid);
            assertTrue(read(pmf, oid, "b") > 0);

            // a deleted instance leaves the cache too
            PersistenceManager pm = TestPMs.newPM(pmf);
            pm.currentTransaction().begin();
            pm.deletePersistent(pm.getObjectById(oid, true));
            pm.currentTransaction().commit();
            pm.close();
            pm = TestPMs.newPM(pmf);
            try {
                // If the cache still held the deleted instance, it would be returned instead of
                // throwing JDOObjectNotFoundException.
                pm.getObjectById(oid, true);
                fail();
            } catch (JDOObjectNotFoundException onfe) {
            } finally {
                pm.close();
            }
        } finally {
            // Closed even when an assertion fails, so the next test starts without a leftover
            // factory.
            pmf.close();
        }
    }
}
