package kodo.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.test.Base;
import kodo.test.Sub;
import kodo.util.Id;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lifecycle rules of managed instances over the JDBC store: what a
 * rollback leaves, when values are read afresh, and deleted or missing
 * instances.
 */
public class StateManagerImplTest {

    /**
     * Kept for tearDown and for the row updates made behind the managers.
     */
    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "statemanagerimpltest");
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + " FileName=kodo/runtime/StateManagerImplTest.mapping)");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE SMIT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE SMIT_BASE" });
    }

    /**
     * Store a new instance named "a" in a transaction of the given manager.
     */
    private static Base store(PersistenceManager pm) {
        // Runs in the given manager's own transaction, so settings made on it beforehand apply
        // here too.
        pm.currentTransaction().begin();
        Base base = new Base("a");
        pm.makePersistent(base);
        pm.currentTransaction().commit();
        return base;
    }

    /**
     * Change the name of the given instance's row behind the manager.
     */
    private static void setNameInDatabase(Base base, String name)
        throws Exception {
        // Goes around the manager, so only a read from the datastore sees the new name.
        TestPMs.sql(_props, false, new String[]{
            "UPDATE SMIT_BASE SET NAME = '" + name + "' WHERE ID = "
                + ((Id) JDOHelper.getObjectId(base)).id,
        });
    }

    @Test
    public void testRollback() throws Exception {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        Transaction tx = pm.currentTransaction();
        // Without restore values, the rollback below leaves the changed instance hollow.
        tx.setRestoreValues(false);
        Base base = store(pm);

        // a new instance becomes transient; a changed one hollow, so it
        // reads the datastore next
        tx.begin();
        Base added = new Base();
        pm.makePersistent(added);
        base.setName("b");
        // The new instance becomes transient; base stays persistent but hollow.
        tx.rollback();
        assertFalse(JDOHelper.isPersistent(added));
        assertTrue(JDOHelper.isPersistent(base));
        setNameInDatabase(base, "db");
        // base is hollow, so this read goes to the datastore and sees "db".
        assertEquals("db", base.getName());

        // with restore values the values before the change come back
        tx.setRestoreValues(true);
        tx.begin();
        // base holds "db" here, read at the check above, so that is the value the rollback
        // restores.
        base.setName("c");
        tx.rollback();
        setNameInDatabase(base, "db2");
        // Restored and still loaded, so the row's "db2" is not read.
        assertEquals("db", base.getName());
        pm.close();
    }

    @Test
    public void testDatastoreTransactionReadsAfresh() throws Exception {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        Transaction tx = pm.currentTransaction();
        // Retained values keep "a" in base after the commit in store.
        tx.setRetainValues(true);
        Base base = store(pm);
        // The row now holds "db" while base still holds "a".
        setNameInDatabase(base, "db");

        // retained values serve reads outside a transaction and in an
        // optimistic one
        assertEquals("a", base.getName());
        tx.setOptimistic(true);
        tx.begin();
        assertEquals("a", base.getName());
        // An optimistic transaction reads the retained value without enlisting the instance.
        assertFalse(JDOHelper.isTransactional(base));
        tx.commit();

        tx.setOptimistic(false);
        tx.begin();
        // A datastore transaction reads the row again and enlists the instance.
        assertEquals("db", base.getName());
        assertTrue(JDOHelper.isTransactional(base));
        tx.commit();
        pm.close();
    }

    @Test
    public void testDeletedAndMissing() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        Base base = store(pm);
        Object oid = pm.getObjectId(base);
        PersistenceManager pm2 = TestPMs.newPM(_pmf);
        // pm2 loads the instance before the delete, so it holds it in its cache.
        Base cached = (Base) pm2.getObjectById(oid, true);

        pm.currentTransaction().begin();
        pm.deletePersistent(base);
        try {
            // Reading a field of an instance deleted in this transaction throws JDOUserException.
            base.getName();
            fail("deleted instance read");
        } catch (JDOUserException jue) {
        }
        pm.currentTransaction().commit();
        // After the committed deletion, the instance is no longer persistent.
        assertFalse(JDOHelper.isPersistent(base));

        // the other manager's cached instance is returned as is unless
        // validated against the datastore
        assertSame(cached, pm2.getObjectById(oid, false));
        try {
            // Validation goes to the datastore, where the row is gone.
            pm2.getObjectById(oid, true);
            fail("deleted instance found");
        } catch (JDOObjectNotFoundException onfe) {
        }
        pm.close();
        pm2.close();
    }

    @Test
    public void testSubclassTypedId() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        Sub sub = new Sub("s", 1);
        pm.makePersistent(sub);
        pm.currentTransaction().commit();
        // The numeric part of the id, as a string for the id lookups below.
        String num = String.valueOf(((Id) pm.getObjectId(sub)).id);

        // an id typed by the subclass names the row held under the root's
        assertSame(sub, pm.getObjectById(pm.newObjectIdInstance(Sub.class,
            num)));
        PersistenceManager pm2 = TestPMs.newPM(_pmf);
        // In a manager that never held the instance, both id forms resolve to the same one.
        Object found = pm2.getObjectById(Sub.class, num);
        assertSame(found, pm2.getObjectById(pm.getObjectId(sub)));
        pm.close();
        pm2.close();
    }
}
