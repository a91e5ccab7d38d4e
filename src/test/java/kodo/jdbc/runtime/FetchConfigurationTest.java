package kodo.jdbc.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.rop.SimpleResultList;
import com.belridex.rop.WindowResultList;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.datacache.SQLCounter;
import kodo.query.KodoQuery;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.TestPMs;
import kodo.test.Base;
import kodo.test.Sub;
import kodo.util.UserException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fetch configuration of a manager: its join syntax shapes the SQL of
 * loads; without a licence, fetch groups and eager fetch modes are refused
 * and the configured ones skipped.
 */
public class FetchConfigurationTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;
    private static Object _oid;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "fetchconfigurationtest");
        // The driver is SQLCounter, so the statements run land in SQLCounter.SQL, which the tests
        // clear and read back.
        _props.setProperty("javax.jdo.option.ConnectionDriverName",
            SQLCounter.class.getName());
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + " FileName=kodo/jdbc/runtime/FetchConfigurationTest.mapping)");
        // A fetch group and an eager fetch mode are configured only so that testUnlicensedRefusals
        // can show both are skipped without a licence.
        _props.setProperty("kodo.FetchGroups", "detail");
        _props.setProperty("kodo.EagerFetchMode", "single");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE FCT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255))",
            "CREATE TABLE FCT_SUB (ID BIGINT PRIMARY KEY, NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        // Three Subs, each with number 3, which load checks. Only the first one's id is kept.
        String[] names = { "s", "t", "u" };
        for (int i = 0; i < names.length; i++) {
            Sub sub = new Sub(names[i], 3);
            pm.makePersistent(sub);
            if (i == 0)
                _oid = pm.getObjectId(sub);
        }
        // One plain Base, so a query over Base finds four names: b, s, t and u.
        pm.makePersistent(new Base("b"));
        pm.currentTransaction().commit();
        pm.close();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE FCT_SUB",
            "DROP TABLE FCT_BASE" });
    }

    /**
     * The SQL that loading the Sub with the given join syntax prepares.
     */
    private static String load(int syntax) {
        PersistenceManagerImpl pm = TestPMs.newPM(_pmf);
        ((JDBCFetchConfiguration) pm.getFetchConfiguration()).
            setJoinSyntax(syntax);
        // Cleared after the manager is made, so only the load's own SQL is returned.
        SQLCounter.SQL.clear();
        assertEquals(3, ((Sub) pm.getObjectById(_oid, true)).getNumber());
        pm.close();
        return SQLCounter.SQL.toString();
    }

    @Test
    public void testJoinSyntax() {
        String sql92 = load(JDBCFetchConfiguration.JOIN_SYNTAX_SQL92);
        // SQL92 syntax joins with " JOIN ". Traditional syntax still reads FCT_SUB but joins in
        // the WHERE clause.
        assertTrue(sql92, sql92.indexOf(" JOIN ") != -1);
        String trad = load(JDBCFetchConfiguration.JOIN_SYNTAX_TRADITIONAL);
        assertTrue(trad, trad.indexOf(" JOIN ") == -1
            && trad.indexOf("FCT_SUB") != -1);
    }

    /**
     * The vertical query mode: a select per class (0) or one select over
     * the base tables (1); both find the same objects.
     */
    @Test
    public void testVerticalQueryMode() {
        // Mode 0 shows two selects, one per class; mode 1 shows a single select. The names match
        // either way.
        assertEquals("[2, [b, s, t, u]]", vertical(0));
        assertEquals("[1, [b, s, t, u]]", vertical(1));
    }

    /**
     * The number of SELECTs a query over Base shows with the given vertical
     * query mode, and the names it returns.
     */
    private static String vertical(int mode) {
        PersistenceManagerImpl pm = TestPMs.newPM(_pmf);
        ((JDBCFetchConfiguration) pm.getFetchConfiguration()).
            setVerticalQueryMode(mode);
        Query q = pm.newQuery(Base.class);
        // The SELECT count comes from the query's planned actions, before the query runs.
        int sels = ((KodoQuery) q).getDataStoreActions(null).length;
        List names = new ArrayList();
        for (Iterator itr = ((Collection) q.execute()).iterator();
            itr.hasNext();)
            names.add(((Base) itr.next()).getName());
        // Sorted because the query gives no ordering.
        Collections.sort(names);
        pm.close();
        return "[" + sels + ", " + names + "]";
    }

    /**
     * A fetch batch size reads a forward-only result in windows; a
     * scrollable result set type is read by position.
     */
    @Test
    public void testBatchSizeAndResultSetType() {
        PersistenceManagerImpl pm = TestPMs.newPM(_pmf);
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
            pm.getFetchConfiguration();
        // With a batch size of 2 and three results, index 2 lies past the first window.
        fetch.setFetchBatchSize(2);
        Query q = pm.newQuery(Sub.class);
        q.setOrdering("name ascending");
        List res = (List) q.execute();
        assertTrue(res instanceof WindowResultList);
        assertEquals("u", ((Sub) res.get(2)).getName());
        // Reading index 2 and then index 0 goes back over a forward-only result.
        assertEquals("s", ((Sub) res.get(0)).getName());

        // Executing the same query again picks up the new type.
        fetch.setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        res = (List) q.execute();
        assertTrue(res instanceof SimpleResultList);
        assertEquals("u", ((Sub) res.get(2)).getName());
        assertEquals("t", ((Sub) res.get(1)).getName());
        q.closeAll();
        pm.close();
    }

    /**
     * Flush before queries: a query over a class with changes in the
     * transaction writes them first (0), or runs in memory over the
     * extent (1).
     */
    @Test
    public void testFlushBeforeQueries() {
        assertEquals("[INSERT, SELECT]", flushAndQuery(0));
        assertEquals("[SELECT]", flushAndQuery(1));
    }

    /**
     * The kinds of SQL a query over a new instance runs with the given
     * flush mode; the new instance is found either way.
     */
    private static String flushAndQuery(int flush) {
        PersistenceManagerImpl pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        // Set after begin; the new instance below is the transaction's change.
        pm.getFetchConfiguration().setFlushBeforeQueries(flush);
        Sub sub = new Sub();
        sub.setName("v");
        pm.makePersistent(sub);
        Query q = pm.newQuery(Sub.class, "name == \"v\"");
        // Cleared after makePersistent, so only what the query triggers is counted.
        SQLCounter.SQL.clear();
        assertEquals(1, ((Collection) q.execute()).size());
        Set kinds = new TreeSet();
        for (int i = 0; i < SQLCounter.SQL.size(); i++)
            kinds.add(((String) SQLCounter.SQL.get(i)).split(" ")[0]);
        // The rollback undoes a flushed insert of "v", so other tests still see only b, s, t and
        // u.
        pm.currentTransaction().rollback();
        pm.close();
        return kinds.toString();
    }

    /**
     * A query's copy of its manager's fetch configuration, and a clone of
     * that copy, keep their changes to themselves.
     */
    @Test
    public void testCopiesDoNotWriteThrough() {
        PersistenceManagerImpl pm = TestPMs.newPM(_pmf);
        pm.getFetchConfiguration().setFetchBatchSize(5);
        FetchConfiguration qfetch = ((KodoQuery) pm.newQuery(Sub.class)).
            getFetchConfiguration();
        ((FetchConfiguration) qfetch.clone()).setFetchBatchSize(9);
        assertEquals(5, qfetch.getFetchBatchSize());
        // Resetting the query's copy must leave the manager's batch size of 5.
        qfetch.fromConfiguration(pm.getConfiguration());
        assertEquals(5, pm.getFetchConfiguration().getFetchBatchSize());
        pm.close();
    }

    @Test
    public void testUnlicensedRefusals() {
        PersistenceManagerImpl pm = TestPMs.newPM(_pmf);
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
            pm.getFetchConfiguration();
        // the configured ones were skipped
        assertEquals(0, fetch.getEagerFetchMode());
        // The configured "detail" group and "single" mode were skipped, despite the properties.
        assertEquals(0, fetch.getFetchGroups().length);
        try {
            fetch.addFetchGroup("detail");
            fail();
        } catch (UserException ue) {
        }
        try {
            fetch.setEagerFetchMode(1);
            fail();
        } catch (UserException ue) {
        }
        pm.close();
    }
}
