/*
 * Checks that a commit made through one persistence manager factory is announced to a second
 * factory's remote commit listeners, once for each transport: in-process, TCP and JMS. Class setup
 * builds the shared properties and the one table every factory maps. Each test derives its
 * factories with newFactory, runs the shared commitReachesOther exchange and closes both factories
 * in a finally block, except the refusal test, which talks to one factory's port through a raw
 * socket.
 */
package kodo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;

import kodo.datacache.DataCacheTest;
import kodo.datacache.SQLCounter;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.TestPMs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * kodo.RemoteCommitProvider: a commit through one factory reaches the
 * other factory's listeners and evicts its cached copy.
 */
public class RemoteCommitTest {

    /**
     * Base settings built once by setUp and only read afterwards; newFactory copies them, so each
     * factory's provider setting stays out of the shared set.
     */
    private static Properties _props;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "remotecommittest");
        // Overrides the driver TestPMs chose, so every connection the factories open goes through
        // SQLCounter.
        _props.setProperty("javax.jdo.option.ConnectionDriverName",
            SQLCounter.class.getName());
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=kodo/event/RemoteCommitTest.mapping)");
        _props.setProperty("kodo.DataCache", "true");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE RCT_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE RCT_BASE" });
    }

    private static JDBCPersistenceManagerFactory newFactory(String provider) {
        Properties props = new Properties();
        props.putAll(_props);
        props.setProperty("kodo.RemoteCommitProvider", provider);
        return TestPMs.newFactory(props);
    }

    /**
     * Commit a change through <code>a</code>; <code>b</code>'s listener
     * hears of it and b's cache no longer holds the old values.
     */
    static void commitReachesOther(JDBCPersistenceManagerFactory a,
        JDBCPersistenceManagerFactory b)
        throws Exception {
        // The listener fills this list on whatever thread the provider delivers on, and this
        // thread drains it, so every access goes through its monitor; notifyAll wakes the timed
        // wait below as soon as an event lands.
        final List events = new ArrayList();
        b.getConfiguration().getRemoteCommitEventManager().addListener
            (new RemoteCommitListener() {
                public void afterCommit(RemoteCommitEvent event) {
                    synchronized (events) {
                        events.add(event);
                        events.notifyAll();
                    }
                }
            });
        Object oid = DataCacheTest.store(a);
        // The first read through b loads the object into b's cache; the repeated read must then
        // return 0.
        DataCacheTest.read(b, oid, "a");
        assertEquals(0, DataCacheTest.read(b, oid, "a"));

        // The store above produced the first event for b, carrying one added id; this rename
        // produces the second, carrying oid as updated.
        DataCacheTest.rename(a, oid, "b");
        RemoteCommitEvent event;
        synchronized (events) {
            // Waits at most 50 times 100 ms, about five seconds, and stops early once two events
            // are in; wait releases the monitor so the listener can add.
            for (int i = 0; i < 50 && events.size() < 2; i++)
                events.wait(100);
            assertEquals(2, events.size());
            event = (RemoteCommitEvent) events.get(1);
        }
        assertEquals(1, ((RemoteCommitEvent) events.get(0)).
            getAddedObjectIds().size());
        assertEquals(oid, event.getUpdatedObjectIds().iterator().next());
        assertTrue(event.getDeletedObjectIds().isEmpty());
        // Reading the new name "b" through b must give a positive result, showing b no longer
        // answers from the copy it cached before the rename.
        assertTrue(DataCacheTest.read(b, oid, "b") > 0);
    }

    @Test
    public void testSingleJVM() throws Exception {
        JDBCPersistenceManagerFactory a = newFactory("sjvm");
        JDBCPersistenceManagerFactory b = newFactory("sjvm");
        try {
            commitReachesOther(a, b);
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void testTCP() throws Exception {
        // Each factory listens on its own port and sends to the other's address, so a commit
        // through either reaches the other.
        int portA = freePort();
        int portB = freePort();
        JDBCPersistenceManagerFactory a = newFactory("tcp(Port=" + portA
            + ", Addresses=127.0.0.1:" + portB + ")");
        JDBCPersistenceManagerFactory b = newFactory("tcp(Port=" + portB
            + ", Addresses=127.0.0.1:" + portA + ")");
        try {
            a.getConfiguration().getRemoteCommitEventManager();
            commitReachesOther(a, b);
        } finally {
            a.close();
            b.close();
        }
    }

    /**
     * A connection that sends a class no commit event holds is closed
     * without reading it.
     */
    @Test
    public void testTCPRefusesOtherClasses() throws Exception {
        int port = freePort();
        JDBCPersistenceManagerFactory a = newFactory("tcp(Port=" + port + ")");
        Socket sock = null;
        try {
            a.getConfiguration().getRemoteCommitEventManager();
            sock = new Socket("127.0.0.1", port);
            // Bounds the read below: a timeout throws SocketTimeoutException, which is not a
            // SocketException, so the test fails rather than hangs.
            sock.setSoTimeout(5000);
            try {
                ObjectOutputStream out = new ObjectOutputStream
                    (sock.getOutputStream());
                // The event's added-ids set holds a java.io.File, the foreign class the connection
                // must be refused for.
                out.writeObject(new RemoteCommitEvent(Collections.singleton
                    (new File("x")), Collections.EMPTY_SET,
                    Collections.EMPTY_SET));
                out.flush();
                // A closed stream reads as -1; a reset connection instead throws SocketException,
                // which the empty catch also accepts.
                assertEquals(-1, sock.getInputStream().read());
            } catch (SocketException closed) {
            }
        } finally {
            if (sock != null)
                sock.close();
            a.close();
        }
    }

    /**
     * Over a topic of an in-process broker, found through the broker's
     * JNDI context.
     */
    @Test
    public void testJMS() throws Exception {
        // setProperty returns the earlier values, which the finally block puts back through
        // restore.
        String icf = System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
            "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        String url = System.setProperty(Context.PROVIDER_URL,
            "vm://remotecommittest?broker.persistent=false"
                + "&broker.useJmx=false&jms.trustAllPackages=true");
        // Both factories use the same topic; the dynamicTopics/ prefix makes the ActiveMQ JNDI
        // context create it on lookup.
        String provider = "jms(Topic=dynamicTopics/kodo,"
            + " TopicConnectionFactory=ConnectionFactory)";
        JDBCPersistenceManagerFactory a = null;
        JDBCPersistenceManagerFactory b = null;
        try {
            a = newFactory(provider);
            b = newFactory(provider);
            a.getConfiguration().getRemoteCommitEventManager();
            commitReachesOther(a, b);
        } finally {
            if (a != null)
                a.close();
            if (b != null)
                b.close();
            restore(Context.INITIAL_CONTEXT_FACTORY, icf);
            restore(Context.PROVIDER_URL, url);
        }
    }

    private static void restore(String key, String value) {
        // A null earlier value means the key was unset; System.setProperty rejects a null value,
        // so the key is cleared instead.
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose; the socket is closed before returning, so the port is
        // only likely still free when a factory binds it.
        ServerSocket sock = new ServerSocket(0);
        int port = sock.getLocalPort();
        sock.close();
        return port;
    }
}
