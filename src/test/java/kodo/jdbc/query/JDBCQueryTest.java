/*
 * Runs JDOQL queries translated to SQL against each of two databases and checks their results
 * against the fixed rows the class doc lists. JUnit builds one instance per database and test.
 * setUp drops leftover tables, then recreates and fills them with plain SQL. It then opens a
 * factory that registers StrLen as a filter extension and Twice as an aggregate by class name,
 * plus the one persistence manager every test queries; tearDown closes both and drops the tables.
 * Spread is registered per query only, and sqlNames drives the SQL executor's steps by hand.
 */
package kodo.jdbc.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.license.LicenseException;
import com.belridex.rop.ResultObjectProvider;
import com.belridex.rop.SimpleResultList;
import com.belridex.rop.WindowResultList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.runtime.JDBCResultObjectProvider;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.ResultSetResult;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.AggregateListener;
import kodo.query.KodoQuery;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.TestPMs;
import kodo.test.Base;
import kodo.test.Holder;
import kodo.test.Sub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * JDOQL run as SQL on HSQLDB and PostgreSQL: filters, results and
 * aggregates, custom listeners, the SQL shown without running it, and the
 * compilation cache. Rows are written by plain SQL: Base b1 (id 1), Subs
 * s1..s3 (ids 2..4, numbers 1..3); Holders h1 (owner b1, items s1 s2, tags
 * a=x b=y), h2 (owner s1, tag a=z), h3 (no owner, item s3).
 */
@RunWith(Parameterized.class)
public class JDBCQueryTest {

    /**
     * Only dropTables reads this list; setUp names the same tables in its CREATE statements, so a
     * new table goes in both places.
     */
    private static final String[] TABLES = { "QT_BASE", "QT_HOLDER",
        "QT_ITEMS", "QT_TAGS" };

    /**
     * Each row is one constructor argument, the database key passed to TestPMs.props; the name
     * pattern labels each run with it.
     */
    @Parameters(name = "{0}")
    public static Collection dbs() {
        return Arrays.asList(new Object[][]{ { "hsqldb" }, { "postgresql" } });
    }

    private final String _db;
    private Properties _props;
    private JDBCPersistenceManagerFactory _pmf;
    private PersistenceManager _pm;

    public JDBCQueryTest(String db) {
        _db = db;
    }

    @Before
    public void setUp() throws Exception {
        _props = TestPMs.props(_db, "jdbcquerytest");
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + "FileName=kodo/jdbc/query/JDBCQueryTest.mapping)");
        _props.setProperty("kodo.FilterListeners", StrLen.class.getName());
        _props.setProperty("kodo.AggregateListeners", Twice.class.getName());
        // Dropping first means tables left by an earlier run cannot make the CREATE statements
        // fail.
        dropTables();
        // TYP holds each row's class name, which the SQL checked in testDataStoreActions matches
        // on; Holder h2's OWNER_ID of 2 is s1, and b1's NUM stays NULL.
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE QT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
            "CREATE TABLE QT_HOLDER (ID BIGINT PRIMARY KEY, NAME VARCHAR(255),"
                + " OWNER_ID BIGINT)",
            "CREATE TABLE QT_ITEMS (HOLDER_ID BIGINT, ITEM_ID BIGINT)",
            "CREATE TABLE QT_TAGS (HOLDER_ID BIGINT, K VARCHAR(20),"
                + " V VARCHAR(20))",
            "INSERT INTO QT_BASE VALUES (1, 'kodo.test.Base', 'b1', NULL)",
            "INSERT INTO QT_BASE VALUES (2, 'kodo.test.Sub', 's1', 1)",
            "INSERT INTO QT_BASE VALUES (3, 'kodo.test.Sub', 's2', 2)",
            "INSERT INTO QT_BASE VALUES (4, 'kodo.test.Sub', 's3', 3)",
            "INSERT INTO QT_HOLDER VALUES (1, 'h1', 1)",
            "INSERT INTO QT_HOLDER VALUES (2, 'h2', 2)",
            "INSERT INTO QT_HOLDER VALUES (3, 'h3', NULL)",
            "INSERT INTO QT_ITEMS VALUES (1, 2)",
            "INSERT INTO QT_ITEMS VALUES (1, 3)",
            "INSERT INTO QT_ITEMS VALUES (3, 4)",
            "INSERT INTO QT_TAGS VALUES (1, 'a', 'x')",
            "INSERT INTO QT_TAGS VALUES (1, 'b', 'y')",
            "INSERT INTO QT_TAGS VALUES (2, 'a', 'z')",
        });
        _pmf = TestPMs.newFactory(_props);
        _pm = TestPMs.newPM(_pmf);
    }

    @After
    public void tearDown() throws Exception {
        _pm.close();
        _pmf.close();
        dropTables();
    }

    private void dropTables() throws Exception {
        String[] sql = new String[TABLES.length];
        for (int i = 0; i < sql.length; i++)
            sql[i] = "DROP TABLE " + TABLES[i];
        TestPMs.sql(_props, true, sql);
    }

    /**
     * The names of the Base or Holder results, in order.
     */
    static String names(Object res) {
        // Holders give their own name and anything else is cast to Base, so any other result type
        // throws ClassCastException; the list's toString gives the compared form, such as [s2,
        // s1].
        List names = new ArrayList();
        Object o;
        for (Iterator itr = ((Collection) res).iterator(); itr.hasNext();) {
            o = itr.next();
            names.add((o instanceof Holder) ? ((Holder) o).getName()
                : ((Base) o).getName());
        }
        return names.toString();
    }

    /**
     * Runs a filter over the candidate class with the given ordering and returns its names;
     * testDataStoreActions passes null for both.
     */
    private String run(Class cls, String filter, String ordering) {
        Query q = _pm.newQuery(cls, filter);
        q.setOrdering(ordering);
        return names(q.execute());
    }

    @Test
    public void testFilters() {
        Query q = _pm.newQuery(Sub.class, "number >= min && name != \"s3\"");
        q.declareParameters("int min");
        q.setOrdering("name descending");
        // With min bound to 1 all three Subs pass the first term, s3 falls to the second, and
        // descending order puts s2 before s1.
        assertEquals("[s2, s1]", names(q.execute(new Integer(1))));

        // candidate subclasses, or the class alone through its extent
        assertEquals("[b1, s1, s2, s3]", run(Base.class,
            "name.startsWith(\"s\") || name == \"b1\"", "name ascending"));
        // Excluding subclasses from the extent leaves b1 alone, although every row has a name.
        q = _pm.newQuery(_pm.getExtent(Base.class, false), "name != null");
        assertEquals("[b1]", names(q.execute()));

        // Odd numbers keep 1 and 3; for 3, 3 * 2 - 1 is 5, not above 5, so the negation holds; S1
        // and S3 match S followed by one character.
        assertEquals("[s1, s3]", run(Sub.class, "number % 2 == 1 && "
            + "!(number * 2 - 1 > 5) && name.toUpperCase().matches(\"S.\")",
            "number ascending"));
        // && binds tighter than ||: h3 has no owner, h2's owner s1 ends in 1 and is not b1, while
        // h1's owner b1 fails the lower-case test.
        assertEquals("[h3, h2]", run(Holder.class, "owner == null "
            + "|| owner.name.endsWith(\"1\") && owner.name.toLowerCase() "
            + "!= \"b1\"", "name descending"));
        // h1 passes the second branch through its tag b=y, h3 passes the first with item s3 and no
        // tag a, and h2 has no items and no value y.
        assertEquals("[h1, h3]", run(Holder.class,
            "!items.isEmpty() && !tags.containsKey(\"a\") || tags.containsValue"
            + "(\"y\") && !tags.isEmpty()", "name ascending"));

        q = _pm.newQuery(Holder.class, "items.contains(v) && v.name == n "
            + "&& !(items.contains(w) && w.name == \"s1\")");
        q.declareImports("import kodo.test.*");
        q.declareVariables("Base v; Base w");
        q.declareParameters("String n");
        // Bound to s3, only h3 holds an item of that name and no item named s1; bound to s2, h1
        // holds s2 but also s1, so nothing passes.
        assertEquals("[h3]", names(q.execute("s3")));
        assertEquals("[]", names(q.execute("s2")));
        // the subselect reaches v through the outer query's tables
        q = _pm.newQuery(Holder.class, "items.contains(v) "
            + "&& !(items.contains(w) && w.name > v.name)");
        q.declareImports("import kodo.test.*");
        q.declareVariables("Base v; Base w");
        q.setOrdering("name ascending");
        // A holder passes when some item v has no item named after it, that is, v is its last item
        // by name: s2 for h1, s3 for h3; h2 has no items.
        assertEquals("[h1, h3]", names(q.execute()));
        q = _pm.newQuery(Holder.class, "items.contains(v) "
            + "&& v.getColumn(\"NAME\") == \"s3\"");
        q.declareImports("import kodo.test.*");
        q.declareVariables("Base v");
        assertEquals("[h3]", names(q.execute()));
        q = _pm.newQuery(Sub.class, "p.contains(number + 1)");
        q.declareParameters("java.util.Collection p");
        q.setOrdering("name ascending");
        // Adding 1 to each number gives 2, 3, 4; the collection holds 2 and 3, so s1 and s2 pass.
        assertEquals("[s1, s2]", names(q.execute(Arrays.asList(new Object[]{
            new Integer(2), new Integer(3) }))));

        // A persistent object taken from one query serves as the parameter of another: h1 holds s1
        // as an item and h2 has it as owner.
        Object s1 = ((List) _pm.newQuery(Base.class, "name == \"s1\"")
            .execute()).get(0);
        q = _pm.newQuery(Holder.class, "items.contains(p) || owner == p");
        q.declareParameters("Base p");
        q.setOrdering("name ascending");
        assertEquals("[h1, h2]", names(q.execute(s1)));
    }

    @Test
    public void testResultsAndAggregates() {
        Query q = _pm.newQuery(Sub.class, "number >= 1");
        q.setResult("count(this), sum(number), min(number), max(number), "
            + "avg(number), twice(number)");
        // A result of aggregates only comes back as one Object[] row, in the order of the result
        // clause.
        Object[] row = (Object[]) q.execute();
        // Over numbers 1, 2, 3: count 3, sum 6, min 1, max 3, avg 2, and Twice's 2 * SUM gives 12.
        assertEquals(3, ((Number) row[0]).intValue());
        assertEquals(6, ((Number) row[1]).intValue());
        assertEquals(1, ((Number) row[2]).intValue());
        assertEquals(3, ((Number) row[3]).intValue());
        assertEquals(2, ((Number) row[4]).intValue());
        assertEquals(12, ((Number) row[5]).intValue());

        q = _pm.newQuery(Holder.class);
        q.setResult("name, owner.name");
        q.setOrdering("name ascending");
        List rows = (List) q.execute();
        // After ascending order h3 is the third row; having no owner, its owner.name column is
        // null.
        assertEquals("[h3, null]", Arrays.asList((Object[]) rows.get(2))
            .toString());

        // strlen compiles through StrLen to CHAR_LENGTH, and "s2" has length 2; setUnique makes
        // execute return the single Sub instead of a list.
        q = _pm.newQuery(Sub.class, "name.strlen() == 2 && number == 2");
        q.setUnique(true);
        assertEquals("s2", ((Sub) q.execute()).getName());
        q.setResult("name");
        // With Map as the result class, the row becomes a map keyed by the result expression.
        q.setResultClass(Map.class);
        assertEquals(Collections.singletonMap("name", "s2"), q.execute());
    }

    /**
     * The SQL is written without being run: the table is gone by then.
     */
    @Test
    public void testDataStoreActions() throws Exception {
        run(Sub.class, null, null);
        TestPMs.sql(_props, false, new String[]{ "DROP TABLE QT_BASE" });
        Query q = _pm.newQuery(Sub.class, "name.startsWith(p)");
        q.declareParameters("String p");
        Map params = new HashMap();
        params.put("p", "s");
        // Parameters are given by name, and the first data store action is the SELECT. The
        // comparison upper-cases the SQL, so the inlined 's%' literal and the class name in TYP
        // match regardless of case.
        String sql = ((KodoQuery) q).getDataStoreActions(params)[0];
        assertEquals("SELECT T0.ID, T0.NAME, T0.NUM, T0.TYP FROM QT_BASE T0 "
            + "WHERE ((T0.NAME LIKE 'S%')) AND (T0.TYP = 'KODO.TEST.SUB')",
            sql.toUpperCase());
    }

    @Test
    public void testCompilationCache() {
        Map cache = ((KodoPersistenceManager) _pm).getConfiguration().
            getQueryCompilationCacheInstance();
        // Cleared first so the sizes count only the queries below: the same text reuses its entry,
        // the same object each time, and a new filter adds one.
        cache.clear();
        run(Sub.class, "number > 1", null);
        assertEquals(1, cache.size());
        Object comp = cache.values().iterator().next();
        run(Sub.class, "number > 1", null);
        assertEquals(1, cache.size());
        assertSame(comp, cache.values().iterator().next());
        run(Sub.class, "number > 2", null);
        assertEquals(2, cache.size());

        // a query's own aggregate listeners belong to its compilation: a query of the same
        // text keeps its own or has none, and registering one drops a held compilation
        assertEquals(2, spread(new Spread("spread", "-")));
        assertEquals(4, spread(new Spread("spread", "+")));
        try {
            spread(null);
            fail();
        } catch (JDOUserException jue) {
        }
        Query q = _pm.newQuery(Sub.class, "number >= 1");
        q.setResult("twice(number)");
        assertEquals(12, ((Number) q.execute()).intValue());
        ((KodoQuery) q).registerListener(new Spread("twice", "-"));
        // twice first resolves to the configured Twice, 2 * 6 = 12; once a Spread under tag twice
        // is registered on this query, the same text gives 3 - 1 = 2.
        assertEquals(2, ((Number) q.execute()).intValue());
    }

    /**
     * The spread of the Sub numbers with the given listener registered.
     */
    private int spread(AggregateListener listener) {
        // The same query text on each call; the listener, if any, is registered on this query
        // only.
        Query q = _pm.newQuery(Sub.class, "number >= 1");
        q.setResult("spread(number)");
        if (listener != null)
            ((KodoQuery) q).registerListener(listener);
        return ((Number) q.execute()).intValue();
    }

    /**
     * Results of unknown size, in the window list and, over a scrollable result, the simple
     * list: read to the last row, empty without rows, copied whole. A count query counts the
     * distinct candidates of a select that joins a collection, not their rows.
     */
    @Test
    public void testUnknownSizeResults() {
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
            ((KodoPersistenceManager) _pm).getFetchConfiguration();
        // SIZE_UNKNOWN asks for lazy results whose size is not counted up front; a fetch batch of
        // 2 is below the four Base rows.
        fetch.setLRSSize(JDBCFetchConfiguration.SIZE_UNKNOWN);
        fetch.setFetchBatchSize(2);
        Class[] lists = { WindowResultList.class, SimpleResultList.class };
        for (int i = 0; i < lists.length; i++) {
            if (i == 1)
                fetch.setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
            Query q = _pm.newQuery(Base.class);
            q.setOrdering("name ascending");
            Collection res = (Collection) q.execute();
            assertEquals(lists[i], res.getClass());
            assertEquals("[b1, s1, s2, s3]", names(res));
            // Copying into an ArrayList reads to the end, giving all four rows.
            assertEquals(4, new ArrayList(res).size());
            assertTrue(((Collection) _pm.newQuery(Base.class, "name == null")
                .execute()).isEmpty());
        }
        // SIZE_QUERY gets the size from a count query: the join with QT_ITEMS yields three rows,
        // h1 twice and h3 once, but only two holders.
        fetch.setLRSSize(JDBCFetchConfiguration.SIZE_QUERY);
        Query q = _pm.newQuery(Holder.class, "items.contains(v)");
        q.declareImports("import kodo.test.*");
        q.declareVariables("Base v");
        assertEquals(2, ((Collection) q.execute()).size());
    }

    /**
     * Without a licence key SQL queries are refused. Behind the check, the
     * steps of the SQL executor: declared names become markers (not inside
     * quotes, with digits, next to a division), a SELECT is prepared as a
     * statement and anything else as a call, and the rows come back as
     * objects of the candidate class.
     */
    @Test
    public void testSQLQuery() throws Exception {
        try {
            _pm.newQuery(SQLQuery.LANGUAGE, "SELECT ID FROM QT_BASE");
            fail();
        } catch (LicenseException le) {
        }

        Map types = new HashMap();
        // Maps the declared name to its SQL type; substituteParams fills order with the names in
        // marker order.
        types.put("min_1", "INTEGER");
        List order = new ArrayList();
        String sql = SQLQuery.substituteParams("SELECT ID, TYP, NAME, NUM "
            + "FROM QT_BASE WHERE NUM / 1 >= min_1 AND NAME <> 'min_1' "
            + "ORDER BY NAME", types, order);
        // min_1 after the division becomes ?, while the quoted 'min_1' stays a literal.
        assertEquals("SELECT ID, TYP, NAME, NUM FROM QT_BASE WHERE NUM / 1 "
            + ">= ? AND NAME <> 'min_1' ORDER BY NAME", sql);
        assertEquals(Collections.singletonList("min_1"), order);

        // With 2 bound, NUM >= 2 keeps s2 and s3; b1's NULL number fails the comparison.
        assertEquals("[s2, s3]", sqlNames(sql, true));
        // The statement is cut before ORDER BY, narrowed by NUM > 2 and wrapped in parentheses; it
        // goes through prepareCall and leaves s3.
        assertEquals("[s3]", sqlNames("(" + sql.substring(0, sql.indexOf
            (" ORDER")) + " AND NUM > 2)", false));
    }

    /**
     * The names of the Base objects the SQL gives, with 2 for its
     * parameter.
     */
    private String sqlNames(String sql, boolean select) throws Exception {
        JDBCStoreManager store = (JDBCStoreManager)
            ((KodoPersistenceManagerSPI) _pm).getStoreManager(true);
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
            ((KodoPersistenceManager) _pm).getFetchConfiguration();
        DBDictionary dict = store.getConfiguration().getDBDictionaryInstance();
        ClassMapping mapping = (ClassMapping) store.getConfiguration().
            getMetaDataRepository().getMetaData(Base.class, null, true);
        Connection conn = store.getJDBCConnection();
        // The select flag chooses between prepareStatement and prepareCall, the split the SQL
        // executor makes.
        PreparedStatement stmnt = (select)
            ? store.prepareStatement(sql, conn, fetch, -1, -1)
            : store.prepareCall(sql, conn, fetch, -1, -1);
        // Binds 2 to the only marker, with the JDBC type the schema gives for INTEGER.
        dict.setObject(stmnt, 1, new Integer(2), Schemas.getJDBCType
            ("INTEGER"));
        // The provider turns each row into a Base object through the Base mapping; it is opened,
        // read to the end and closed by hand.
        ResultObjectProvider rop = new JDBCResultObjectProvider(mapping, store,
            fetch, new ResultSetResult(conn, stmnt, stmnt.executeQuery(), dict));
        List res = new ArrayList();
        rop.open();
        while (rop.next())
            res.add(rop.getResultObject());
        rop.close();
        return names(res);
    }

    /**
     * Filter extension "strlen": the length of the target string.
     */
    public static class StrLen
        implements JDBCFilterListener {

        public String getTag() {
            return "strlen";
        }

        public boolean expectsArgument() {
            return false;
        }

        public boolean expectsTarget() {
            return true;
        }

        public boolean isExpression() {
            return false;
        }

        public void where(SQLBuffer buf, JDBCValue target, JDBCValue arg,
            ClassMapping candidate, KodoPersistenceManager pm) {
            // Wraps the target's SQL in CHAR_LENGTH, as for name.strlen(); a target is expected
            // and no argument is.
            buf.append("CHAR_LENGTH(");
            target.appendTo(buf, 0, pm);
            buf.append(")");
        }

        public Object evaluate(Object target, Object arg) {
            // In-memory form: a null target gives null, otherwise the length of its string, such
            // as 2 for "s2".
            return (target == null) ? null
                : new Integer(target.toString().length());
        }
    }

    /**
     * Aggregate "twice": twice the sum of the argument values.
     */
    public static class Twice
        implements JDBCAggregateListener {

        public String getTag() {
            return "twice";
        }

        public boolean expectsArgument() {
            return true;
        }

        public int select(SQLBuffer buf, JDBCValue arg, ClassMapping candidate,
            KodoPersistenceManager pm) {
            // Doubles the SQL sum, which over numbers 1..3 gives 12.
            buf.append("2 * SUM(");
            arg.appendTo(buf, 0, pm);
            buf.append(")");
            return -1;
        }

        public Object evaluate(Collection args) {
            // In-memory form: adds the values as longs and doubles the total, so 1, 2, 3 give 12
            // and an empty collection gives 0.
            long sum = 0;
            for (Iterator itr = args.iterator(); itr.hasNext();)
                sum += ((Number) itr.next()).longValue();
            return new Long(2 * sum);
        }
    }

    /**
     * Aggregate under the given tag: MAX of the argument, the operator, then MIN.
     */
    public static class Spread
        extends Twice {

        /**
         * Spread keeps Twice's expectsArgument and evaluate; only the tag and the SQL are its own.
         */
        private final String _tag;
        private final String _op;

        Spread(String tag, String op) {
            _tag = tag;
            _op = op;
        }

        public String getTag() {
            return _tag;
        }

        public int select(SQLBuffer buf, JDBCValue arg, ClassMapping candidate,
            KodoPersistenceManager pm) {
            // With op "-" and argument NUM this writes MAX(NUM) - MIN(NUM), appending the argument
            // twice.
            buf.append("MAX(");
            arg.appendTo(buf, 0, pm);
            buf.append(") " + _op + " MIN(");
            arg.appendTo(buf, 0, pm);
            buf.append(")");
            return -1;
        }
    }
}
