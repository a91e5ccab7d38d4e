/*
 * Sets up one factory and three stored Sub rows for the whole class, then runs three JUnit tests
 * against it. One test queries a list that mixes loaded and transient objects, one checks that a
 * query sees a transaction's unflushed update and insert, and one runs a MethodQL filter through
 * the static above method. names turns any query result into the names of its Base elements, in
 * the result's order. setUp must run before the tests, and tearDown after them, because each test
 * takes its persistence managers from the shared factory.
 */
package kodo.query;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.TestPMs;
import kodo.test.Base;
import kodo.test.Sub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries evaluated in memory: JDOQL over a candidate collection, a
 * transaction's unflushed changes, and MethodQL. Stored: Subs s1..s3 with
 * numbers 1..3.
 */
public class InMemoryQueryTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "inmemoryquerytest");
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + "FileName=kodo/query/InMemoryQueryTest.mapping)");
        // The table is created before the factory is built and before the seed rows are committed
        // through it.
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE IMQ_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        // Seeds s1, s2 and s3 with numbers 1, 2 and 3; every expected string in the tests depends
        // on these three rows.
        for (int i = 1; i <= 3; i++)
            pm.makePersistent(new Sub("s" + i, i));
        pm.currentTransaction().commit();
        pm.close();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE IMQ_BASE" });
    }

    /**
     * Casts each element to Base, so a result holding anything else throws ClassCastException; the
     * list keeps the query's ordering.
     */
    private static List names(Object res) {
        List names = new ArrayList();
        for (Iterator itr = ((Collection) res).iterator(); itr.hasNext();)
            names.add(((Base) itr.next()).getName());
        return names;
    }

    /**
     * A transient object among the candidates shows that no SQL ran.
     */
    @Test
    public void testCandidateCollection() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        // Loads the three stored Subs and copies them into a modifiable list, so that transient
        // objects can be added as candidates.
        List cands = new ArrayList((Collection) pm.newQuery(Sub.class)
            .execute());
        cands.add(new Sub("t9", 9));
        // A plain Base is not a Sub, so the Sub candidate class drops it; the counts below show it
        // never matches.
        cands.add(new Base());
        Query q = pm.newQuery(Sub.class, cands,
            "number > min && !name.endsWith(\"3\") || name.startsWith(\"t\")");
        q.declareParameters("int min");
        q.setOrdering("number descending");
        // Descending order puts t9 (number 9) before s2 (number 2).
        assertEquals("[t9, s2]", names(q.execute(new Integer(1))).toString());

        // With min 0 the matches are s1, s2 and t9: the count is 3, the sum of number + 1 is 2 + 3
        // + 10 = 15, and the largest name by string order is t9.
        q.setResult("count(this), sum(number + 1), max(name)");
        q.setOrdering(null);
        Object[] row = (Object[]) q.execute(new Integer(0));
        assertEquals("[3, 15, t9]", java.util.Arrays.asList(row).toString());
        q.setResult("sum(number / 2)");     // number literals still truncate
        // Each element divides on its own: 1/2 + 2/2 + 9/2 = 0 + 1 + 4 = 5, returned as a Long.
        assertEquals(new Long(5), q.execute(new Integer(0)));

        // whole BigDecimal values divide as BigDecimals; BigIntegers grow
        q = pm.newQuery(Sub.class, cands, "number == 9 && d / 4 == 2.5 "
            + "&& i * 2 > 0");
        // 10 / 4 equals 2.5 only if BigDecimal division keeps the fraction. 9e18 times 2 passes
        // long's maximum, so the clause holds only if the product stays a positive BigInteger.
        q.declareParameters("java.math.BigDecimal d, java.math.BigInteger i");
        assertEquals("[t9]", names(q.execute(new BigDecimal("10"),
            new BigInteger("9000000000000000000"))).toString());
        pm.close();
    }

    /**
     * With IgnoreCache false a query sees the transaction's changes.
     */
    @Test
    public void testUnflushedChanges() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        // A unique query returns the single match itself rather than a collection, so the result
        // is cast straight to Sub.
        Query q = pm.newQuery(Sub.class, "name == \"s1\"");
        q.setUnique(true);
        ((Sub) q.execute()).setNumber(7);
        // s4 is made persistent but not flushed; with s1 moved to 7, s1 and s4 are the only
        // instances above 5, and neither value is in the database.
        pm.makePersistent(new Sub("s4", 8));
        q = pm.newQuery(Sub.class, "number > 5");
        q.setIgnoreCache(false);
        q.setOrdering("number ascending");
        assertEquals("[s1, s4]", names(q.execute()).toString());
        // Rolling back discards both changes, so the stored rows stay as the other tests expect.
        pm.currentTransaction().rollback();
        pm.close();
    }

    @Test
    public void testMethodQL() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        // The second string names the static above method, which takes the declared min parameter
        // through its params map.
        Query q = pm.newQuery("kodo.MethodQL",
            "kodo.query.InMemoryQueryTest.above");
        q.setClass(Sub.class);
        q.declareParameters("int min");
        // The results go through a TreeSet, so the assertion does not depend on the order the
        // MethodQL query returns.
        assertEquals("[s2, s3]", new TreeSet(names(q.execute(new Integer(1))))
            .toString());
        pm.close();
    }

    /**
     * The MethodQL method of {@link #testMethodQL}.
     */
    public static boolean above(PersistenceManager pm, Object cand,
        Map params) {
        // A missing min parameter makes get return null, and the unboxing then throws
        // NullPointerException.
        return ((Sub) cand).getNumber() > ((Integer) params.get("min"))
            .intValue();
    }
}
