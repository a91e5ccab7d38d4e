/*
 * Stores one Base and two Subs once in setUp, then checks what each extent yields before, during
 * and after a transaction that deletes one Sub and adds new instances. It also checks an extent
 * after a flush and with nontransactional reads turned off. names drains an extent into a sorted
 * string and always closes its iterator. The loop in testExtents leaves its iterator open, and the
 * same extent object is drained again later by names.
 */
package kodo.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.Extent;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.test.Base;
import kodo.test.Sub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extents iterate the stored instances of a class, with or without its
 * subclasses; inside a transaction they also see the new instances and no
 * longer the deleted ones.
 */
public class ExtentTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "extenttest");
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/runtime/ExtentTest.mapping)");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE EXTT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);

        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        pm.makePersistent(new Base("b1"));
        pm.makePersistent(sub("s1"));
        pm.makePersistent(sub("s2"));
        pm.currentTransaction().commit();
        pm.close();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE EXTT_BASE" });
    }

    private static Sub sub(String name) {
        // A Sub's number is its name's length, which is 2 for every name used here.
        return new Sub(name, name.length());
    }

    /**
     * The names of the extent's instances.
     */
    private static String names(Extent extent) {
        Set names = new TreeSet();
        Iterator itr = extent.iterator();
        try {
            // The finally block closes the iterator even when a cast fails on a non-Base element.
            while (itr.hasNext())
                names.add(((Base) itr.next()).getName());
        } finally {
            extent.close(itr);
        }
        return names.toString();
    }

    @Test
    public void testExtents() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        assertEquals("[b1, s1, s2]", names(pm.getExtent(Base.class, true)));
        // Without subclasses the Base extent leaves out the two Subs.
        assertEquals("[b1]", names(pm.getExtent(Base.class, false)));
        assertEquals("[s1, s2]", names(pm.getExtent(Sub.class, false)));

        // the transaction's changes show only when the cache is not ignored
        pm.setIgnoreCache(false);
        pm.currentTransaction().begin();
        // subs is taken before the changes and drained again after them, so its second iteration
        // must reflect the transaction as it stands at that moment.
        Extent subs = pm.getExtent(Sub.class, true);
        Sub s1 = null;
        for (Iterator itr = subs.iterator(); itr.hasNext();) {
            Sub sub = (Sub) itr.next();
            if ("s1".equals(sub.getName()))
                s1 = sub;
        }
        pm.deletePersistent(s1);
        pm.makePersistent(sub("s3"));
        pm.makePersistent(new Base("b2"));
        // s1 is deleted and s3 and b2 are added without a flush; the Base extent shows four names
        // and the Sub extent two.
        assertEquals("[b1, b2, s2, s3]",
            names(pm.getExtent(Base.class, true)));
        assertEquals("[s2, s3]", names(subs));
        pm.currentTransaction().rollback();

        // After rollback the three stored instances are back and the new ones are gone.
        assertEquals("[b1, s1, s2]", names(pm.getExtent(Base.class, true)));
        pm.close();
    }

    @Test
    public void testFlushedNewInstances() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.setIgnoreCache(false);
        pm.currentTransaction().begin();
        // s3 is flushed, so it is both a row in the database and a new instance in the
        // transaction. The size of 3 (s1, s2, s3) therefore needs the extent to count it once.
        pm.makePersistent(sub("s3"));
        pm.flush();
        // list reads the whole extent into a list; the size is taken before the rollback removes
        // s3.
        int size = ((KodoExtent) pm.getExtent(Sub.class, true)).list().size();
        pm.currentTransaction().rollback();
        assertEquals(3, size);
        pm.close();
    }

    @Test
    public void testNontransactionalReadOff() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        // No transaction is begun here, so with nontransactional reads off the extent read must
        // fail with a JDOUserException.
        pm.currentTransaction().setNontransactionalRead(false);
        try {
            pm.getExtent(Base.class, true).iterator();
            fail("extent read outside a transaction");
        } catch (JDOUserException jue) {
        }
        pm.close();
    }
}
