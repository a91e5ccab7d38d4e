/*
 * Runs every test twice through the JUnit Parameterized runner, once against HSQLDB and once
 * against PostgreSQL, with the database name passed to the constructor. Before each test, setUp
 * drops and recreates the FM_* tables, choosing large-object types per database, and builds a
 * factory that reads the mapping from the single file rel.mapping. Tests persist graphs of Rel,
 * Base and Holder, reload them in a new manager from pm(), and compare; query reads single values
 * straight over JDBC to check what was written. pm() records each manager so tearDown can roll
 * back and close it before the factory is closed and the tables are dropped.
 */
package kodo.jdbc.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.meta.FieldMetaData;
import kodo.runtime.FetchConfigurationImpl;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.TestPMs;
import kodo.test.Base;
import kodo.test.Holder;
import kodo.test.Rel;
import kodo.util.Id;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Field mappings through the JDBC store, on HSQLDB and
 * PostgreSQL: references, large values, flush order, collections, maps.
 * Mapping in rel.mapping next to this class; tables FM_*.
 */
@RunWith(Parameterized.class)
public class FieldMappingsTest {

    /**
     * Each row gives one constructor argument; the name pattern labels each run by its database.
     */
    @Parameters(name = "{0}")
    public static Collection dbs() {
        return Arrays.asList(new Object[][]{ { "hsqldb" }, { "postgresql" } });
    }

    /**
     * In DROP order, tables with foreign keys come before the tables they reference, so FM_REL,
     * which references FM_BASE and itself, is dropped before FM_BASE.
     */
    private static final String[] TABLES = { "FM_ITEMS", "FM_STRS", "FM_TAGS", "FM_REFS",
        "FM_OTHERS", "FM_POOL", "FM_ANYS", "FM_LINKS", "FM_MARKS",
        "FM_ANYANY", "FM_ANYBASE", "FM_BYBASE", "FM_NAMEANY", "FM_TOANY",
        "FM_HTAGS", "FM_REL", "FM_BASE", "FM_HOLDER" };

    private final String _db;
    private Properties _props;
    private JDBCPersistenceManagerFactory _pmf;
    /**
     * Every manager handed out by pm() is kept here for tearDown.
     */
    private final List _pms = new ArrayList();

    public FieldMappingsTest(String db) {
        _db = db;
    }

    @Before
    public void setUp() throws SQLException {
        // PostgreSQL takes BYTEA for both the serialized blob and the byte array and TEXT for the
        // clob; HSQLDB takes BLOB, VARBINARY(1000) and CLOB.
        boolean pg = "postgresql".equals(_db);
        String blob = pg ? "BYTEA" : "BLOB";
        String bin = pg ? "BYTEA" : "VARBINARY(1000)";
        String clob = pg ? "TEXT" : "CLOB";
        _props = TestPMs.props(_db, "r5test");
        // Dropping first clears tables an earlier, interrupted run may have left, so the CREATEs
        // below do not meet existing tables.
        drop();
        // FM_BASE is created before FM_REL because REF_ID references it, and NEXT_ID references
        // FM_REL itself; these two foreign keys make the database reject rows written in the wrong
        // order, which the flush and delete tests depend on.
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE FM_HOLDER (ID BIGINT NOT NULL PRIMARY KEY, "
                + "NAME VARCHAR(255), OWNER_ID BIGINT)",
            "CREATE TABLE FM_HTAGS (HOLDER_ID BIGINT, TKEY VARCHAR(255), "
                + "TVAL VARCHAR(255))",
            "CREATE TABLE FM_BASE (ID BIGINT NOT NULL PRIMARY KEY, "
                + "TYP VARCHAR(255), NAME VARCHAR(255), NUM INTEGER, "
                + "HOLDER_ID BIGINT)",
            "CREATE TABLE FM_REL (ID BIGINT NOT NULL PRIMARY KEY, "
                + "NAME VARCHAR(255), BLOBV " + blob + ", BYTESV " + bin
                + ", CLOBV " + clob + ", NEXT_ID BIGINT REFERENCES FM_REL(ID), "
                + "REF_ID BIGINT REFERENCES FM_BASE(ID), "
                + "EMB_NULL INTEGER, EMB_NAME VARCHAR(255), ANYV VARCHAR(255))",
            "CREATE TABLE FM_ITEMS (REL_ID BIGINT, BASE_ID BIGINT)",
            "CREATE TABLE FM_REFS (REL_ID BIGINT, RKEY VARCHAR(255), "
                + "BASE_ID BIGINT)",
            "CREATE TABLE FM_OTHERS (REL_ID BIGINT, BASE_ID BIGINT, ORD INTEGER)",
            "CREATE TABLE FM_POOL (REL_ID BIGINT, PKEY VARCHAR(255), "
                + "BASE_ID BIGINT)",
            "CREATE TABLE FM_ANYS (REL_ID BIGINT, OID VARCHAR(255))",
            "CREATE TABLE FM_LINKS (REL_ID BIGINT, KEY_ID BIGINT, "
                + "VAL_ID BIGINT)",
            "CREATE TABLE FM_MARKS (REL_ID BIGINT, KOID VARCHAR(255), "
                + "MVAL VARCHAR(255))",
            "CREATE TABLE FM_ANYANY (REL_ID BIGINT, KOID VARCHAR(255), "
                + "VOID VARCHAR(255))",
            "CREATE TABLE FM_ANYBASE (REL_ID BIGINT, KOID VARCHAR(255), "
                + "VAL_ID BIGINT)",
            "CREATE TABLE FM_BYBASE (REL_ID BIGINT, KEY_ID BIGINT, "
                + "MVAL VARCHAR(255))",
            "CREATE TABLE FM_NAMEANY (REL_ID BIGINT, NKEY VARCHAR(255), "
                + "VOID VARCHAR(255))",
            "CREATE TABLE FM_TOANY (REL_ID BIGINT, KEY_ID BIGINT, "
                + "VOID VARCHAR(255))",
            "CREATE TABLE FM_STRS (REL_ID BIGINT, VAL VARCHAR(255))",
            "CREATE TABLE FM_TAGS (REL_ID BIGINT, TKEY VARCHAR(255), "
                + "TVAL VARCHAR(255))",
        });
        // The mapping properties must be set before newFactory builds the factory from _props.
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + "FileName=kodo/jdbc/meta/rel.mapping)");
        _props.setProperty("kodo.jdbc.ForeignKeyConstraints", "true");
        _pmf = TestPMs.newFactory(_props);
    }

    @After
    public void tearDown() throws SQLException {
        // A manager left in a transaction by a failed assertion is rolled back first, since JDO
        // does not close a manager with an active transaction.
        for (int i = 0; i < _pms.size(); i++) {
            PersistenceManager pm = (PersistenceManager) _pms.get(i);
            if (pm.currentTransaction().isActive())
                pm.currentTransaction().rollback();
            pm.close();
        }
        // The factory closes only after all its managers, and the tables are dropped last.
        _pmf.close();
        drop();
    }

    private void drop() throws SQLException {
        String[] sql = new String[TABLES.length];
        for (int i = 0; i < sql.length; i++)
            sql[i] = "DROP TABLE " + TABLES[i];
        TestPMs.sql(_props, true, sql);
    }

    private PersistenceManager pm() {
        PersistenceManager pm = TestPMs.newPM(_pmf);
        _pms.add(pm);
        return pm;
    }

    /**
     * Each call uses a new manager, commits at once and returns an id that other managers can look
     * up; the manager stays open until tearDown.
     */
    private Object persist(Object pc) {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        pm.makePersistent(pc);
        pm.currentTransaction().commit();
        return pm.getObjectId(pc);
    }

    /**
     * Return the first column of the single row the query selects.
     */
    private String query(String sql) throws SQLException {
        // Its own JDBC connection, outside every manager, sees only what has been committed;
        // getString on a BIGINT column gives the decimal text that tests compare with
        // String.valueOf of an id, e.g. "7" for 7.
        Connection c = TestPMs.connect(_props);
        try {
            ResultSet rs = c.createStatement().executeQuery(sql);
            rs.next();
            return rs.getString(1);
        } finally {
            c.close();
        }
    }

    /**
     * Job 1: one-to-one references (a Base, any persistent object) and an
     * embedded Base round-trip, including null; a change to the embedded
     * instance is written with its owner.
     */
    @Test
    public void testOneToOne() throws SQLException {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        // Only b, r and empty are made persistent; e is embedded in r, and r refers to b twice, as
        // a typed reference and as any persistent object.
        Base b = new Base("b");
        Base e = new Base("e");
        Rel r = new Rel();
        r.setName("r");
        r.setRef(b);
        r.setEmb(e);
        r.setAny(b);
        Rel empty = new Rel();
        pm.makePersistent(b);
        pm.makePersistent(r);
        pm.makePersistent(empty);
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(r);
        // The query's text must equal String.valueOf of b's id field: for 7 it returns "7".
        assertEquals(String.valueOf(((Id) pm.getObjectId(b)).id),
            query("SELECT REF_ID FROM FM_REL WHERE ID = " + ((Id) oid).id));

        // A new manager loads r2 from the database instead of from the first manager's cache.
        pm = pm();
        Rel r2 = (Rel) pm.getObjectById(oid, true);
        assertEquals("b", r2.getRef().getName());
        assertNull(r2.getNext());
        assertEquals("e", r2.getEmb().getName());
        assertEquals("b", ((Base) r2.getAny()).getName());
        assertNull(((Rel) pm.getObjectById(JDOHelper.getObjectId(empty),
            true)).getAny());
        // A Rel with nothing set reads back with null references and no embedded instance.
        Rel empty2 = (Rel) pm.getObjectById(JDOHelper.getObjectId(empty), true);
        assertNull(empty2.getRef());
        assertNull(empty2.getEmb());

        // a change to the embedded instance is written with its owner
        pm.currentTransaction().begin();
        r2.getEmb().setName("e2");
        pm.currentTransaction().commit();
        assertEquals("e2", query("SELECT EMB_NAME FROM FM_REL WHERE ID = "
            + ((Id) oid).id));
        pm.currentTransaction().begin();
        // Clearing both fields and reading them in yet another manager shows the nulls reach the
        // row and do not come only from this manager's state.
        r2.setEmb(null);
        r2.setRef(null);
        pm.currentTransaction().commit();
        r2 = (Rel) pm().getObjectById(oid, true);
        assertNull(r2.getEmb());
        assertNull(r2.getRef());
    }

    /**
     * Fields of an active fetch group load with the default fetch group,
     * on the first load and on a reload. The fetch configuration holds the
     * group as addFetchGroup builds it with the licence's capability.
     */
    @Test
    public void testActiveFetchGroup() {
        Rel r = new Rel();
        r.setRef(new Base("b"));
        // The Rel and its referenced Base are stored through the shared factory before the special
        // one below is built.
        Object oid = persist(r);
        JDBCConfigurationImpl conf = new TestPMs.UnlicensedConfiguration();
        // The configuration is filled from the same properties, so the new factory sees the same
        // tables and mapping file.
        conf.fromProperties(_props);
        JDBCPersistenceManagerFactory pmf
            = new JDBCPersistenceManagerFactory(conf) {
            protected FetchConfigurationImpl newFetchConfiguration() {
                return new TestPMs.UnlicensedFetchConfiguration() {
                    // Only "detail" counts as an active group here.
                    public boolean hasFetchGroup(String group) {
                        return "detail".equals(group);
                    }
                };
            }
        };
        PersistenceManagerImpl pm = TestPMs.newPM(pmf);
        // ref is moved into "detail" on this factory's own metadata repository before any load, so
        // getObjectById must load it along with the default group.
        FieldMetaData ref = conf.getMetaDataRepository().getMetaData
            (Rel.class, null, true).getField("ref");
        ref.setFetchGroup("detail");
        r = (Rel) pm.getObjectById(oid, true);
        BitSet loaded = pm.getStateManager(r).getLoaded();
        assertTrue(loaded.get(ref.getIndex()));
        // Eviction drops the loaded state; reading name reloads the default group, which must
        // again bring ref with it.
        pm.evict(r);
        r.getName();
        assertTrue(loaded.get(ref.getIndex()));
        pm.close();
        pmf.close();
    }

    /**
     * Job 4: byte[], a blob of a serialized object and a clob round-trip.
     */
    @Test
    public void testLargeValues() {
        Rel r = new Rel();
        r.setBytes(new byte[]{ 1, 2, 3 });
        // The blob holds a serialized ArrayList of a String and an Integer; list equality compares
        // the elements after reading back.
        r.setBlob(new ArrayList(Arrays.asList(new Object[]{ "x", new Integer(4) })));
        // 5000 characters, longer than any VARCHAR(255) column here, go through the CLOB or TEXT
        // column.
        char[] c = new char[5000];
        Arrays.fill(c, 'c');
        r.setClob(new String(c));
        Object oid = persist(r);

        Rel r2 = (Rel) pm().getObjectById(oid, true);
        assertArrayEquals(new byte[]{ 1, 2, 3 }, r2.getBytes());
        assertEquals(Arrays.asList(new Object[]{ "x", new Integer(4) }), r2.getBlob());
        assertEquals(new String(c), r2.getClob());
    }

    /**
     * Job 6: rows go in foreign key order (the referenced Base before
     * the Rel made persistent first); a two-object cycle is written as an
     * INSERT with a null key and an UPDATE.
     */
    @Test
    public void testFlushOrder() throws SQLException {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        Rel r1 = new Rel();
        Rel r2 = new Rel();
        // b is made persistent last and r1, which refers to it, first, so the store must reorder
        // the inserts; r1 and r2 point at each other through NEXT_ID.
        Base b = new Base();
        r1.setRef(b);
        r1.setNext(r2);
        r2.setNext(r1);
        pm.makePersistent(r1);
        pm.makePersistent(r2);
        pm.makePersistent(b);
        pm.currentTransaction().commit();
        long id1 = ((Id) pm.getObjectId(r1)).id;
        long id2 = ((Id) pm.getObjectId(r2)).id;
        // Each NEXT_ID holding the other's id shows both halves of the cycle were written.
        assertEquals(String.valueOf(id2),
            query("SELECT NEXT_ID FROM FM_REL WHERE ID = " + id1));
        assertEquals(String.valueOf(id1),
            query("SELECT NEXT_ID FROM FM_REL WHERE ID = " + id2));
    }

    /**
     * Persistence by reachability: the transient instances that a
     * persisted one reaches, through references and a collection and in
     * turn through them, are stored with it at commit.
     */
    @Test
    public void testReachability() throws SQLException {
        Rel r = new Rel();
        // Only r is passed to persist; next, both Bases and the list element are reached from it,
        // and next's Base is reached through next.
        Rel next = new Rel();
        next.setName("next");
        next.setRef(new Base("nref"));
        r.setNext(next);
        r.setRef(new Base("ref"));
        r.setItems(new ArrayList(Arrays.asList(new Object[]{ new Base("i") })));
        Object oid = persist(r);
        Rel r2 = (Rel) pm().getObjectById(oid, true);
        assertEquals("ref", r2.getRef().getName());
        assertEquals(Arrays.asList(new Object[]{ "i" }), names(r2.getItems()));
        assertEquals("next", r2.getNext().getName());
        assertEquals("nref", r2.getNext().getRef().getName());
        // A count of "0" means every join row in FM_ITEMS has its BASE_ID set.
        assertEquals("0", query("SELECT COUNT(*) FROM FM_ITEMS "
            + "WHERE BASE_ID IS NULL"));
    }

    /**
     * Deleting the two objects of a reference cycle breaks it with an
     * UPDATE of their own rows only: another Rel keeps its reference.
     */
    @Test
    public void testDeleteCycle() throws SQLException {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        Rel r1 = new Rel();
        Rel r2 = new Rel();
        Rel r3 = new Rel();
        Rel r4 = new Rel();
        // r1 and r2 form a cycle; r3 refers to r4, and neither of those is deleted.
        r1.setNext(r2);
        r2.setNext(r1);
        r3.setNext(r4);
        pm.makePersistentAll(new Object[]{ r1, r2, r3, r4 });
        pm.currentTransaction().commit();

        pm.currentTransaction().begin();
        // Reading next loads the references before the delete, unlike testDeleteOrderUnloaded.
        r1.getNext();
        r2.getNext();
        pm.deletePersistentAll(new Object[]{ r1, r2 });
        pm.currentTransaction().commit();
        // r3's NEXT_ID still holding r4's id shows the update that broke the cycle touched no
        // other row.
        assertEquals(String.valueOf(((Id) pm.getObjectId(r4)).id),
            query("SELECT NEXT_ID FROM FM_REL WHERE ID = "
            + ((Id) pm.getObjectId(r3)).id));
    }

    /**
     * Deleting a Base and the Rel that refers to it, the reference not
     * loaded, deletes the Rel first, as the foreign key requires.
     */
    @Test
    public void testDeleteOrderUnloaded() {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        Base b = new Base("b");
        Rel r = new Rel();
        r.setRef(b);
        pm.makePersistentAll(new Object[]{ b, r });
        pm.currentTransaction().commit();

        pm = pm();
        pm.currentTransaction().begin();
        // Getting each object by id in a fresh manager leaves the Rel's ref field unread, and b's
        // delete is requested first.
        pm.deletePersistent(pm.getObjectById(JDOHelper.getObjectId(b), true));
        pm.deletePersistent(pm.getObjectById(JDOHelper.getObjectId(r), true));
        pm.currentTransaction().commit();
    }

    /**
     * Job 2: a many-to-many list, a set of values, a one-to-many set
     * (inverse foreign key) and a collection of any persistent objects
     * round-trip; adding (removing) one element and committing writes
     * (deletes) one row: a row added behind the manager's back survives.
     */
    @Test
    public void testCollections() throws SQLException {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        Base b1 = new Base("b1");
        Base b2 = new Base("b2");
        Rel r = new Rel();
        r.setItems(new ArrayList(Arrays.asList(new Object[]{ b1, b2 })));
        r.setStrings(new HashSet(Arrays.asList(new Object[]{ "a", "b" })));
        r.setAnys(new ArrayList(Arrays.asList(new Object[]{ b1 })));
        Holder h = new Holder();
        pm.makePersistentAll(new Object[]{ b1, b2, r, h });
        h.getItems();
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(r);
        Object hoid = pm.getObjectId(h);
        long rid = ((Id) oid).id;

        pm = pm();
        // Because the transaction is optimistic, the row inserted over a separate connection after
        // r2's strings were read is unknown to this manager.
        pm.currentTransaction().setOptimistic(true);
        pm.currentTransaction().begin();
        Rel r2 = (Rel) pm.getObjectById(oid, true);
        assertEquals(Arrays.asList(new Object[]{ "b1", "b2" }),
            names(r2.getItems()));
        assertEquals(new HashSet(Arrays.asList(new Object[]{ "a", "b" })),
            r2.getStrings());
        // This 'x' row is not in the loaded set; since commit writes only the removal of "a" and
        // the addition of "c", it survives into the final {b, c, x}.
        TestPMs.sql(_props, false, new String[]{
            "INSERT INTO FM_STRS (REL_ID, VAL) VALUES (" + rid + ", 'x')" });
        Base b3 = new Base("b3");
        pm.makePersistent(b3);
        // In stored order index 1 is b2, so items become b1 and b3.
        r2.getItems().remove(r2.getItems().get(1));
        r2.getItems().add(b3);
        r2.getStrings().remove("a");
        r2.getStrings().add("c");
        Holder h2 = (Holder) pm.getObjectById(hoid, true);
        // Adding b1 to the holder's one-to-many set is read back as holder items [b1].
        h2.getItems().add(r2.getItems().get(0));
        assertEquals(Arrays.asList(new Object[]{ "b1" }), names(r2.getAnys()));
        r2.getAnys().add(b3);
        pm.currentTransaction().commit();

        pm = pm();
        r2 = (Rel) pm.getObjectById(oid, true);
        assertEquals(Arrays.asList(new Object[]{ "b1", "b3" }),
            names(r2.getItems()));
        assertEquals(new HashSet(Arrays.asList(new Object[]{ "b", "c",
            "x" })), r2.getStrings());
        assertEquals(Arrays.asList(new Object[]{ "b1" }),
            names(((Holder) pm.getObjectById(hoid, true)).getItems()));
        assertEquals(Arrays.asList(new Object[]{ "b1", "b3" }),
            names(r2.getAnys()));
    }

    /**
     * Sorting makes results independent of load order: [b2, b1] becomes [b1, b2]. Every element
     * must be a Base.
     */
    private static List names(Collection bases) {
        List names = new ArrayList();
        for (Iterator itr = bases.iterator(); itr.hasNext();)
            names.add(((Base) itr.next()).getName());
        Collections.sort(names);
        return names;
    }

    /**
     * Job 3: maps of value to value, value to Base, Base to Base and any
     * persistent object to value round-trip;
     * a put, a changed value and a remove are written as such: a row
     * added behind the manager's back survives.
     */
    @Test
    public void testMaps() throws SQLException {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        Base b1 = new Base("b1");
        Base b2 = new Base("b2");
        Rel r = new Rel();
        Map tags = new HashMap();
        tags.put("a", "1");
        tags.put("b", "2");
        r.setTags(tags);
        Map refs = new HashMap();
        refs.put("x", b1);
        refs.put("y", b2);
        r.setRefs(refs);
        Map links = new HashMap();
        links.put(b1, b2);
        r.setLinks(links);
        Map marks = new HashMap();
        marks.put(b1, "m1");
        marks.put(b2, "m2");
        r.setMarks(marks);
        pm.makePersistentAll(new Object[]{ b1, b2, r });
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(r);
        long rid = ((Id) oid).id;
        long bid = ((Id) pm.getObjectId(b1)).id;

        pm = pm();
        pm.currentTransaction().setOptimistic(true);
        pm.currentTransaction().begin();
        Rel r2 = (Rel) pm.getObjectById(oid, true);
        assertEquals(tags, r2.getTags());
        assertEquals("b2", ((Base) r2.getRefs().get("y")).getName());
        // Rows for 'c' and 'z' are added behind the manager and must survive, since commit writes
        // only the map's own changes.
        TestPMs.sql(_props, false, new String[]{
            "INSERT INTO FM_TAGS (REL_ID, TKEY, TVAL) VALUES (" + rid
                + ", 'c', '3')",
            "INSERT INTO FM_REFS (REL_ID, RKEY, BASE_ID) VALUES (" + rid
                + ", 'z', " + bid + ")" });
        // Tags: a is removed, b changes to 22 and d is added; with the outside c, the stored map
        // is {b=22, c=3, d=4}.
        r2.getTags().remove("a");
        r2.getTags().put("b", "22");
        r2.getTags().put("d", "4");
        // Moving b1 from key x to key w leaves refs with keys w, y and the outside z.
        Base b1b = (Base) r2.getRefs().remove("x");
        r2.getRefs().put("w", b1b);
        Base b2b = (Base) r2.getRefs().get("y");
        // b1b works as a key for links because one manager returns one instance per stored object,
        // the same one refs gave back.
        assertEquals("b2", ((Base) r2.getLinks().get(b1b)).getName());
        r2.getLinks().remove(b1b);
        // links ends with one entry, b2 to b1, and marks with b2 to m22.
        r2.getLinks().put(b2b, b1b);
        assertEquals("m1", r2.getMarks().get(b1b));
        r2.getMarks().remove(b1b);
        r2.getMarks().put(b2b, "m22");
        pm.currentTransaction().commit();

        r2 = (Rel) pm().getObjectById(oid, true);
        Map expect = new HashMap();
        expect.put("b", "22");
        expect.put("c", "3");
        expect.put("d", "4");
        assertEquals(expect, r2.getTags());
        assertEquals(new HashSet(Arrays.asList(new Object[]{ "w", "y", "z" })),
            r2.getRefs().keySet());
        assertEquals("b1", ((Base) r2.getRefs().get("w")).getName());
        Base b2c = (Base) r2.getRefs().get("y");
        assertEquals(1, r2.getLinks().size());
        assertEquals("b1", ((Base) r2.getLinks().get(b2c)).getName());
        assertEquals(Collections.singletonMap(b2c, "m22"), r2.getMarks());
    }

    /**
     * Job 5: large-result-set collection and map fields count their
     * elements with a COUNT, loading none of them, read them as they
     * iterate, and write an addition (and a map removal) as such.
     */
    @Test
    public void testLargeResultSet() {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        Base b1 = new Base("b1");
        Base b2 = new Base("b2");
        Rel r = new Rel();
        r.setOthers(new ArrayList(Arrays.asList(new Object[]{ b1, b2 })));
        Map pool = new HashMap();
        pool.put("p1", b1);
        pool.put("p2", b2);
        r.setPool(pool);
        pm.makePersistentAll(new Object[]{ b1, b2, r });
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(r);
        Object b1oid = pm.getObjectId(b1);

        PersistenceManagerImpl pm2 = (PersistenceManagerImpl) pm();
        Rel r2 = (Rel) pm2.getObjectById(oid, true);
        // b1 being absent from the manager's cache after both sizes is how the test sees that
        // counting loaded no element.
        assertEquals(2, r2.getOthers().size());
        assertEquals(2, r2.getPool().size());
        assertNull(pm2.getCachedObjectById(b1oid));
        // Iteration and a keyed get read elements only now.
        assertEquals(Arrays.asList(new Object[]{ "b1", "b2" }),
            names(r2.getOthers()));
        assertEquals("b2", ((Base) r2.getPool().get("p2")).getName());

        pm2.currentTransaction().begin();
        Base b3 = new Base("b3");
        pm2.makePersistent(b3);
        r2.getOthers().add(b3);
        // The size after add already counts b3, and after the put and the remove the pool has p2
        // and p3.
        assertEquals(3, r2.getOthers().size());
        r2.getPool().put("p3", b3);
        r2.getPool().remove("p1");
        assertEquals(2, r2.getPool().size());
        pm2.currentTransaction().commit();
        Rel r3 = (Rel) pm().getObjectById(oid, true);
        assertEquals(Arrays.asList(new Object[]{ "b1", "b2", "b3" }),
            names(r3.getOthers()));
        assertEquals(new HashSet(Arrays.asList(new Object[]{ "p2", "p3" })),
            new HashSet(r3.getPool().keySet()));
        assertEquals("b3", ((Base) r3.getPool().get("p3")).getName());

        // additions to a field with an order column keep the order made in
        pm2.currentTransaction().begin();
        List added = new ArrayList();
        // b4 to b9 are added in this order; the first three stored elements are b1 to b3 in any
        // order, so only the rest is compared with added.
        for (int i = 4; i <= 9; i++) {
            Base b = new Base("b" + i);
            pm2.makePersistent(b);
            r2.getOthers().add(b);
            added.add("b" + i);
        }
        pm2.currentTransaction().commit();
        List stored = new ArrayList();
        for (Iterator itr = ((Rel) pm().getObjectById(oid, true)).getOthers()
            .iterator(); itr.hasNext();)
            stored.add(((Base) itr.next()).getName());
        assertEquals(added, stored.subList(3, stored.size()));
    }

    /**
     * Job 3: the other map mappings (persistent keys or values, typed or
     * any) round-trip a put and a remove.
     */
    @Test
    public void testOtherMaps() {
        PersistenceManager pm = pm();
        pm.currentTransaction().begin();
        Base b1 = new Base("b1");
        Base b2 = new Base("b2");
        Rel r = new Rel();
        r.setAnyAny(new HashMap(Collections.singletonMap(b1, b1)));
        r.setAnyBase(new HashMap(Collections.singletonMap(b1, b1)));
        r.setByBase(new HashMap(Collections.singletonMap(b1, "1")));
        r.setNameAny(new HashMap(Collections.singletonMap("1", b1)));
        r.setToAny(new HashMap(Collections.singletonMap(b1, b1)));
        pm.makePersistentAll(new Object[]{ b1, b2, r });
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(r);
        Object b1oid = pm.getObjectId(b1);
        Object b2oid = pm.getObjectId(b2);

        pm = pm();
        pm.currentTransaction().begin();
        Rel r2 = (Rel) pm.getObjectById(oid, true);
        Object c1 = pm.getObjectById(b1oid, true);
        Object c2 = pm.getObjectById(b2oid, true);
        // Three maps with persistent keys and values get the same check and the same swap of c1
        // for c2; c1 and c2 come from this manager, so they match the instances the maps load.
        Map[] maps = { r2.getAnyAny(), r2.getAnyBase(), r2.getToAny() };
        for (int i = 0; i < maps.length; i++) {
            assertEquals(Collections.singletonMap(c1, c1), maps[i]);
            maps[i].remove(c1);
            maps[i].put(c2, c2);
        }
        // byBase maps a Base to a string and nameAny maps a string to any persistent object; each
        // swaps its single entry.
        assertEquals(Collections.singletonMap(c1, "1"), r2.getByBase());
        r2.getByBase().remove(c1);
        r2.getByBase().put(c2, "2");
        assertEquals(Collections.singletonMap("1", c1), r2.getNameAny());
        r2.getNameAny().remove("1");
        r2.getNameAny().put("2", c2);
        pm.currentTransaction().commit();

        pm = pm();
        r2 = (Rel) pm.getObjectById(oid, true);
        // c2 is fetched again in the new manager so it matches the instances r2's maps load there.
        c2 = pm.getObjectById(b2oid, true);
        maps = new Map[]{ r2.getAnyAny(), r2.getAnyBase(), r2.getToAny() };
        for (int i = 0; i < maps.length; i++)
            assertEquals(Collections.singletonMap(c2, c2), maps[i]);
        assertEquals(Collections.singletonMap(c2, "2"), r2.getByBase());
        assertEquals(Collections.singletonMap("2", c2), r2.getNameAny());
    }
}
