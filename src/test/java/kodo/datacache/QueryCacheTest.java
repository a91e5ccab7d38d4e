package kodo.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.TestPMs;
import kodo.test.Base;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With a data cache, queries go through the query cache: a repeated query
 * with the same parameters is answered without SQL; a commit that changes
 * the queried class drops the cached result.
 */
public class QueryCacheTest {

    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "querycachetest");
        _props.setProperty("javax.jdo.option.ConnectionDriverName",
            SQLCounter.class.getName());
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/datacache/QueryCacheTest.mapping)");
        // The query cache is only in use when the data cache is on.
        _props.setProperty("kodo.DataCache", "true");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE QCT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        _pmf = TestPMs.newFactory(_props);
        // Rows "a" and "b" are committed before any test runs.
        add("a");
        add("b");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE QCT_BASE" });
    }

    private static void add(String name) {
        TestPMs.persist(_pmf, new Base(name));
    }

    /**
     * The names of the instances named below <code>max</code>, in order,
     * through a new manager; sets the SQL count in <code>count[0]</code>.
     */
    private static List names(String max, int[] count) {
        SQLCounter.SQL.clear();
        PersistenceManager pm = TestPMs.newPM(_pmf);
        Query q = pm.newQuery(Base.class, "name < max");
        q.declareParameters("String max");
        q.setOrdering("name ascending");
        List names = new ArrayList();
        // The count is taken only after every result is read, so lazily loaded rows are included.
        for (Iterator itr = ((Collection) q.execute(max)).iterator();
            itr.hasNext();)
            names.add(((Base) itr.next()).getName());
        count[0] = SQLCounter.SQL.size();
        // Results are closed before their manager is.
        q.closeAll();
        pm.close();
        return names;
    }

    @Test
    public void testCachedResult() {
        int[] count = new int[1];
        assertEquals("[a, b]", names("z", count).toString());
        assertTrue(count[0] > 0);
        // The same query and parameter must be answered from the query cache with no SQL.
        assertEquals("[a, b]", names("z", count).toString());
        assertEquals(0, count[0]);

        // other parameters: another key
        assertEquals("[a]", names("b", count).toString());
        assertTrue(count[0] > 0);

        // Committing a new Base changes the queried class, so the cached result for "z" is dropped
        // and "c" appears.
        add("c");
        assertEquals("[a, b, c]", names("z", count).toString());
        assertTrue(count[0] > 0);
    }
}
