/*
 * Starts a persistence manager server on a free local port in setUp, points a client factory at
 * it, and has the tests drive both. The server factory's subclass records every persistence
 * manager it makes in _serverPMs, so a test can inspect the server-side manager behind a client's.
 * rows reads the server's table directly over JDBC, so assertions check what reached the database
 * and not what a client holds. testLicense and testStop each build their own server and client on
 * a separate free port and close them in finally blocks, leaving the shared pair untouched.
 */
package kodo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.license.License;
import com.belridex.license.LicenseException;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.Extent;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.FetchConfigurationImpl;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.TestPMs;
import kodo.util.Id;
import kodo.test.Base;
import kodo.test.Holder;
import kodo.test.Sub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import serp.util.Localizer;

/**
 * A persistence manager server and its clients in one JVM, over TCP on
 * 127.0.0.1: the client's persistence managers store, load, query and
 * number objects in the server's database.
 */
public class RemoteTest {

    private static Properties _props;
    private static int _port;
    private static PersistenceManagerFactoryImpl _server;
    /**
     * Filled by the recording server factory and read by testSequenceAndSettings. It is
     * synchronized because the server adds to it while tests are running.
     */
    private static final List _serverPMs =
        Collections.synchronizedList(new ArrayList());
    private static PersistenceManagerFactoryImpl _client;

    @BeforeClass
    public static void setUp() throws Exception {
        // The port is found first, since newServer writes it into the server setting and the
        // client needs the same number.
        _port = freePort();
        _props = TestPMs.props("hsqldb", "remotetest");
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/remote/RemoteTest.mapping)");
        // Creates four tables: base instances with a version column, holders with an owner column,
        // a holder-to-item join table, and a key/value tag table per holder.
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE REMT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER, VERSN INTEGER)",
            "CREATE TABLE REMT_HOLDER (ID BIGINT PRIMARY KEY,"
                + " NAME VARCHAR(255), OWNER_ID BIGINT)",
            "CREATE TABLE REMT_ITEMS (HOLDER_ID BIGINT, ITEM_ID BIGINT)",
            "CREATE TABLE REMT_TAGS (HOLDER_ID BIGINT, K VARCHAR(20),"
                + " V VARCHAR(20))",
        });
        _server = newServer(_port, true);
        // start returns true only when this call starts the server; testStop relies on a second
        // call returning false.
        assertTrue(_server.startPersistenceManagerServer());
        assertTrue(_server.isPersistenceManagerServerRunning());
        _client = newClient(_port);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The client closes before the server stops, and the server factory closes before its
        // tables are dropped.
        _client.close();
        _server.stopPersistenceManagerServer();
        _server.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE REMT_BASE",
            "DROP TABLE REMT_HOLDER", "DROP TABLE REMT_ITEMS",
            "DROP TABLE REMT_TAGS" });
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port. The socket is closed in finally so
        // the port can be bound again, though another process could take it in between.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * A server factory started behind the licence check, as TestPMs makes
     * it; it records the persistence managers it makes.
     */
    private static PersistenceManagerFactoryImpl newServer(int port,
        final boolean record) {
        // Cloned so that the server setting stays out of _props, which rows and TestPMs.connect
        // reuse for direct connections.
        Properties props = (Properties) _props.clone();
        props.setProperty("kodo.PersistenceManagerServer",
            "tcp(Port=" + port + ")");
        // The unlicensed configuration and fetch configuration from TestPMs let this factory run
        // without a licence key, which testLicense shows the plain factory refuses.
        JDBCConfigurationImpl conf = new TestPMs.UnlicensedConfiguration();
        conf.fromProperties(props);
        return new JDBCPersistenceManagerFactory(conf) {
            protected FetchConfigurationImpl newFetchConfiguration() {
                return new TestPMs.UnlicensedFetchConfiguration();
            }

            public KodoPersistenceManager getPersistenceManager(String user,
                String pass, boolean managed, int connRetainMode) {
                // Every manager this factory makes, whether for a client or for local use, passes
                // through here; with record on, the last entry in the list is the newest.
                KodoPersistenceManager pm = super.getPersistenceManager
                    (user, pass, managed, connRetainMode);
                if (record)
                    _serverPMs.add(pm);
                return pm;
            }
        };
    }

    /**
     * A client factory made as getPersistenceManagerFactory makes it, but
     * behind the licence checks, with the fetch configuration of TestPMs.
     */
    private static PersistenceManagerFactoryImpl newClient(int port) {
        // Only the server address, host and port, is configured: no licence key and no datastore
        // settings.
        ClientConfigurationImpl conf = new ClientConfigurationImpl();
        conf.setPersistenceManagerServer("tcp(Host=127.0.0.1, Port=" + port
            + ")");
        return new ClientPersistenceManagerFactory(conf) {
            protected FetchConfigurationImpl newFetchConfiguration() {
                return new TestPMs.UnlicensedFetchConfiguration();
            }
        };
    }

    /**
     * Begin a datastore transaction: the server's begins too.
     */
    private static void begin(PersistenceManager pm) {
        // Optimistic is turned off so that begin opens a datastore transaction on the server too.
        // Because of this, begin fails here when the server is stopped or refuses the client.
        pm.currentTransaction().setOptimistic(false);
        pm.currentTransaction().begin();
    }

    /**
     * The NAME values of the server's table starting with the prefix.
     */
    private static String rows(String prefix) throws Exception {
        Set names = new TreeSet();
        // Reads through its own JDBC connection rather than any persistence manager, so the result
        // reflects the database and not a client's instances.
        Connection conn = TestPMs.connect(_props);
        try {
            ResultSet rs = conn.createStatement().executeQuery
                ("SELECT NAME FROM REMT_BASE");
            // The prefix filter keeps rows that other tests leave in the shared table out of each
            // assertion; the TreeSet sorts the names and drops duplicates.
            while (rs.next())
                if (rs.getString(1).startsWith(prefix))
                    names.add(rs.getString(1));
        } finally {
            conn.close();
        }
        return names.toString();
    }

    /**
     * The names starting with the prefix of the instances the iterator
     * gives.
     */
    private static String names(Iterator itr, String prefix) {
        Set names = new TreeSet();
        while (itr.hasNext()) {
            // Extents and collections can yield instances stored by other tests; only names with
            // this test's prefix are kept.
            String name = ((Base) itr.next()).getName();
            if (name.startsWith(prefix))
                names.add(name);
        }
        return names.toString();
    }

    /**
     * Job 1: a client transaction stores in the server's database, a new
     * client persistence manager reads it back, and a rollback undoes a
     * flushed change.
     */
    @Test
    public void testStoreLoadRollback() throws Exception {
        PersistenceManager pm = _client.getPersistenceManager();
        pm.currentTransaction().begin();
        Base base = new Base("r1");
        pm.makePersistent(base);
        pm.currentTransaction().commit();
        // The id is taken after commit and reused in a new manager, so the later load cannot come
        // from this manager's instances.
        Object oid = pm.getObjectId(base);
        pm.close();
        assertEquals("[r1]", rows("r"));

        pm = _client.getPersistenceManager();
        base = (Base) pm.getObjectById(oid, true);
        assertEquals("r1", base.getName());
        pm.currentTransaction().begin();
        base.setName("r2");
        // flush sends the rename to the database inside the transaction; the rollback below must
        // undo it there, which is why the table still holds r1.
        pm.flush();
        pm.currentTransaction().rollback();
        assertEquals("[r1]", rows("r"));

        pm.currentTransaction().begin();
        // Deleting r1 leaves no rows with the r prefix for the final check.
        pm.deletePersistent(base);
        pm.currentTransaction().commit();
        pm.close();
        assertEquals("[]", rows("r"));
    }

    /**
     * The version a client read travels with its changes: a change made
     * meanwhile by another client fails the optimistic transaction, naming
     * the client's instance.
     */
    @Test
    public void testOptimisticConflict() throws Exception {
        PersistenceManager pm = _client.getPersistenceManager();
        pm.currentTransaction().begin();
        Base base = new Base("o1");
        pm.makePersistent(base);
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(base);
        pm.close();

        PersistenceManager pm1 = _client.getPersistenceManager();
        PersistenceManager pm2 = _client.getPersistenceManager();
        // Only pm1 is set optimistic, so its read carries a version that its commit checks.
        pm1.currentTransaction().setOptimistic(true);
        pm1.currentTransaction().begin();
        Base base1 = (Base) pm1.getObjectById(oid, true);
        assertEquals("o1", base1.getName());

        pm2.currentTransaction().begin();
        ((Base) pm2.getObjectById(oid, true)).setName("o2");
        // pm2's commit raises the version column, so the version pm1 read is now stale.
        pm2.currentTransaction().commit();

        base1.setName("o3");
        try {
            pm1.currentTransaction().commit();
            fail("stale version committed");
        } catch (JDOOptimisticVerificationException jove) {
            // The per-instance failure is nested inside the outer exception, and the first nested
            // one must name base1 itself, the client-side object.
            assertSame(base1, ((JDOOptimisticVerificationException)
                jove.getNestedExceptions()[0]).getFailedObject());
        }
        pm1.close();
        pm2.close();
        // Only o2 is stored; pm1's o3 never reached the database.
        assertEquals("[o2]", rows("o"));
    }

    /**
     * Job 2: client extents and queries page through the server's results;
     * the size comes from the server; cancelling reaches the server.
     */
    @Test
    public void testExtentAndQuery() throws Exception {
        PersistenceManager pm = _client.getPersistenceManager();
        pm.currentTransaction().begin();
        pm.makePersistent(new Base("e1"));
        for (int i = 2; i <= 5; i++)
            pm.makePersistent(new Sub("e" + i, i));
        pm.currentTransaction().commit();

        ((KodoPersistenceManager) pm).getFetchConfiguration().
            setFetchBatchSize(2);
        // With a batch size of 2, the extents fetch the server's rows two at a time. The Base
        // extent with subclasses yields e1 to e5, and the Sub extent without subclasses yields e2
        // to e5.
        Extent extent = pm.getExtent(Base.class, true);
        assertEquals("[e1, e2, e3, e4, e5]", names(extent.iterator(), "e"));
        extent = pm.getExtent(Sub.class, false);
        assertEquals("[e2, e3, e4, e5]", names(extent.iterator(), "e"));

        Query query = pm.newQuery(Sub.class, "number > 2");
        query.setOrdering("number descending");
        List res = (List) query.execute();
        // No other test stores a Sub, so only e3, e4 and e5 have a number above 2.
        assertEquals(3, res.size());
        // Descending order puts e5 first and e3 last; reading index 2 before index 0 asks for the
        // second batch before the first.
        assertEquals("e3", ((Base) res.get(2)).getName());
        assertEquals("e5", ((Base) res.get(0)).getName());
        query.closeAll();
        // After closeAll no query is left running, so cancelAll reports that it cancelled nothing.
        assertFalse(((KodoPersistenceManager) pm).cancelAll());
        pm.close();
    }

    /**
     * Job 3: client sequences hand out the server's sequence values, and
     * the client's settings reach its server-side persistence manager.
     */
    @Test
    public void testSequenceAndSettings() {
        KodoPersistenceManager pm = (KodoPersistenceManager)
            _client.getPersistenceManager();
        SequenceGenerator seq = ((KodoPersistenceManagerSPI) pm).
            getStoreManager(false).getSequenceGenerator(Base.class);
        // Each next call is answered by the server's sequence, so values interleave with those the
        // server hands its own managers: first, then local, then the client's next value, strictly
        // increasing.
        long first = seq.next();
        // Taken as the server-side partner of pm, the newest manager the recording server has
        // made; another client manager opened in between would break this.
        KodoPersistenceManager serverPM = (KodoPersistenceManager)
            _serverPMs.get(_serverPMs.size() - 1);
        // This manager is also made by the recording server, but only after serverPM has been read
        // from the list.
        PersistenceManager serverLocal = _server.getPersistenceManager();
        long local = ((KodoPersistenceManagerSPI) serverLocal).
            getStoreManager(false).getSequenceGenerator(Base.class).next();
        serverLocal.close();
        assertTrue(local > first);
        assertTrue(seq.next() > local);

        // ignore is the opposite of the client's current value, so the checks below see a real
        // change whatever the factory's default is.
        boolean ignore = !pm.getIgnoreCache();
        assertEquals(!ignore, serverPM.getIgnoreCache());
        pm.setIgnoreCache(ignore);
        pm.getFetchConfiguration().setFetchBatchSize(7);
        // A round trip to the server follows both setting changes before the server-side manager
        // is checked.
        seq.next();
        assertEquals(ignore, serverPM.getIgnoreCache());
        assertEquals(7, serverPM.getFetchConfiguration().getFetchBatchSize());
        pm.close();
    }

    /**
     * Without a licence key the client factory refuses to be made, and the
     * server refuses its clients.
     */
    @Test
    public void testLicense() throws Exception {
        // The expected text is the licence package's own message for a null licence, so the
        // assertion follows its wording.
        Localizer loc = Localizer.forPackage(License.class);
        Properties props = new Properties();
        props.setProperty("kodo.PersistenceManagerServer",
            "tcp(Host=127.0.0.1, Port=" + _port + ")");
        try {
            // The static factory method looks for a licence key and finds none in these
            // properties.
            ClientPersistenceManagerFactory.getPersistenceManagerFactory
                (props);
            fail("client without licence");
        } catch (LicenseException le) {
            assertEquals(loc.get("null-license"), le.getMessage());
        }

        int port = freePort();
        props = (Properties) _props.clone();
        // Built through JDOHelper with the plain JDBC factory, so unlike newServer it has no
        // unlicensed configuration.
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            JDBCPersistenceManagerFactory.class.getName());
        props.setProperty("kodo.PersistenceManagerServer",
            "tcp(Port=" + port + ")");
        PersistenceManagerFactoryImpl server = (PersistenceManagerFactoryImpl)
            JDOHelper.getPersistenceManagerFactory(props);
        // The unlicensed server still starts; the refusal comes only when a client's transaction
        // reaches it.
        assertTrue(server.startPersistenceManagerServer());
        PersistenceManagerFactory client = newClient(port);
        try {
            // A datastore begin forces a call to the server, and the licence error raised there
            // comes back to the client as a LicenseException.
            begin(client.getPersistenceManager());
            fail("server without licence");
        } catch (LicenseException le) {
            assertEquals(loc.get("null-license"), le.getMessage());
        } finally {
            client.close();
            server.stopPersistenceManagerServer();
            server.close();
        }
    }

    /**
     * Job 4: stopping the server closes its port; clients then fail with a
     * datastore exception, until the server runs again.
     */
    @Test
    public void testStop() throws Exception {
        int port = freePort();
        // Not recording, so this server's managers stay out of _serverPMs, where
        // testSequenceAndSettings takes the newest entry.
        PersistenceManagerFactoryImpl server = newServer(port, false);
        PersistenceManagerFactoryImpl client = newClient(port);
        try {
            assertTrue(server.startPersistenceManagerServer());
            assertFalse(server.startPersistenceManagerServer());
            PersistenceManager pm = client.getPersistenceManager();
            // A datastore begin proves the connection works before the stop.
            begin(pm);
            pm.currentTransaction().rollback();

            assertTrue(server.stopPersistenceManagerServer());
            assertFalse(server.isPersistenceManagerServerRunning());
            // Joining waits until the server has stopped, so the port is already closed when the
            // socket check runs.
            assertTrue(server.joinPersistenceManagerServer());
            try {
                // The connection must be refused; a ConnectException is the expected path, and its
                // catch block does nothing.
                new Socket("127.0.0.1", port).close();
                fail("port open");
            } catch (ConnectException ce) {
            }
            try {
                // pm was opened while the server ran; its next datastore begin must fail with a
                // JDODataStoreException.
                begin(pm);
                fail("server stopped");
            } catch (JDODataStoreException jdse) {
            }

            // a restarted server serves new client persistence managers
            assertTrue(server.startPersistenceManagerServer());
            pm = client.getPersistenceManager();
            begin(pm);
            pm.currentTransaction().rollback();
            pm.close();
        } finally {
            client.close();
            server.close();
        }
    }

    /**
     * Persistent elements travel as references: a collection holding them
     * reads on the client.
     */
    @Test
    public void testCollectionOfReferences() throws Exception {
        PersistenceManager pm = _client.getPersistenceManager();
        pm.currentTransaction().begin();
        Base item = new Base("ci");
        Holder holder = new Holder();
        // Both objects are persisted in one transaction; the join row linking them is then written
        // by SQL directly.
        pm.makePersistentAll(new Object[]{ item, holder });
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(holder);
        // The id fields of the two Id objects are the numbers written into the join row's
        // HOLDER_ID and ITEM_ID columns.
        TestPMs.sql(_props, false, new String[]{ "INSERT INTO REMT_ITEMS"
            + " VALUES (" + ((Id) oid).id + ", "
            + ((Id) pm.getObjectId(item)).id + ")" });
        pm.close();

        pm = _client.getPersistenceManager();
        holder = (Holder) pm.getObjectById(oid, true);
        // A new manager loads the holder, so its item list comes from the join row in the database
        // and not from the first manager's objects.
        assertEquals("[ci]", names(holder.getItems().iterator(), "c"));
        pm.close();
    }

    /**
     * Changes made in place to the collections and maps of a client's
     * instance are stored.
     */
    @Test
    public void testSecondClassChanges() throws Exception {
        PersistenceManager pm = _client.getPersistenceManager();
        pm.currentTransaction().begin();
        Base item = new Base("si");
        Holder holder = new Holder();
        pm.makePersistentAll(new Object[]{ item, holder });
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(holder);
        Object itemOid = pm.getObjectId(item);
        pm.close();

        pm = _client.getPersistenceManager();
        holder = (Holder) pm.getObjectById(oid, true);
        pm.currentTransaction().begin();
        // Both changes are made in place on the returned list and map with no setter, so they are
        // stored only if changes to them are tracked.
        holder.getItems().add(pm.getObjectById(itemOid, true));
        holder.getTags().put("k", "v");
        pm.currentTransaction().commit();
        pm.close();

        pm = _client.getPersistenceManager();
        holder = (Holder) pm.getObjectById(oid, true);
        assertEquals("[si]", names(holder.getItems().iterator(), "s"));
        assertEquals("{k=v}", holder.getTags().toString());
        pm.close();
    }

    /**
     * A reference to an object made persistent in the same transaction is
     * stored.
     */
    @Test
    public void testReferenceToNew() throws Exception {
        PersistenceManager pm = _client.getPersistenceManager();
        pm.currentTransaction().begin();
        Holder holder = new Holder();
        // The owner is still new when it is assigned; both objects go into one call, so the
        // holder's reference must resolve to an id assigned in the same commit.
        holder.setOwner(new Base("no"));
        pm.makePersistentAll(new Object[]{ holder, holder.getOwner() });
        pm.currentTransaction().commit();
        Object oid = pm.getObjectId(holder);
        pm.close();

        pm = _client.getPersistenceManager();
        holder = (Holder) pm.getObjectById(oid, true);
        assertEquals("no", holder.getOwner().getName());
        pm.close();
    }
}
