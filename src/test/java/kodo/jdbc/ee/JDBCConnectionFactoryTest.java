/*
 * Exercises JDBCConnectionFactory in several roles: as a bean set up through setters, as the class
 * JDOHelper builds from properties, as the factory a JDBCManagedConnectionFactory hands a
 * connector, and as an object bound into JNDI. Each request for a persistence manager or
 * connection is expected to end in LicenseException. behindCheck then wraps the same connection
 * factory, used as the configuration, in a JDBCPersistenceManagerFactory so the managers can still
 * be checked. testReference and testClose change process-wide state (the naming setup and a local
 * port) and put it back or release it before returning.
 */
package kodo.jdbc.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.license.LicenseException;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.NotSupportedException;
import javax.resource.cci.Connection;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import kodo.ee.TestNaming;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.FetchConfigurationImpl;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.TestPMs;

import org.junit.Test;

/**
 * The connection factory as a bean, as a connector's factory and as a
 * JNDI reference. Its managers are refused without a licence; behind the
 * check, a factory over the connection factory's own configuration makes
 * them as the connection factory's internal one would.
 */
public class JDBCConnectionFactoryTest {

    /**
     * The persistence manager factory a connection factory builds over
     * itself, binding its managers as an unlicensed installation does.
     */
    private static JDBCPersistenceManagerFactory behindCheck
        (JDBCConfiguration conf) {
        // Only newFetchConfiguration is overridden, so everything else, including the
        // configuration a manager reports, comes from conf; testBeanFactory asserts that this is
        // the connection factory itself.
        return new JDBCPersistenceManagerFactory(conf) {
            protected FetchConfigurationImpl newFetchConfiguration() {
                return new TestPMs.UnlicensedFetchConfiguration();
            }
        };
    }

    @Test
    public void testBeanFactory() throws Exception {
        JDBCConnectionFactory cf = new JDBCConnectionFactory();
        // A bean starts in managed transaction mode; the switch to "local" comes before the first
        // request, while setters still take effect.
        assertTrue(cf.isTransactionModeManaged());
        cf.setConnectionDriverName("org.hsqldb.jdbc.JDBCDriver");
        cf.setConnectionURL("jdbc:hsqldb:mem:e9bean");
        cf.setTransactionMode("local");
        try {
            // The empty catch accepts the LicenseException; fail is reached only if the call
            // returns a manager.
            cf.getPersistenceManager("SA", "pw");
            fail("no licence refusal");
        } catch (LicenseException le) {
        }
        // the first request built the factory and froze the settings
        try {
            cf.setConnectionURL("jdbc:hsqldb:mem:other");
            fail("not frozen");
        } catch (RuntimeException re) {
        }

        // The connection factory serves directly as the JDBCConfiguration, so the manager's
        // configuration comes from cf and its user name "SA" from the arguments here.
        KodoPersistenceManager pm = (KodoPersistenceManager)
            behindCheck(cf).getPersistenceManager("SA", "pw");
        assertSame(cf, pm.getConfiguration());
        assertEquals("SA", pm.getMetaData().getUserName());
        pm.close();
    }

    @Test
    public void testPropertiesFactory() {
        Properties props = TestPMs.props("hsqldb", "e9props");
        // Naming the connection factory class makes JDOHelper build that class, which the cast
        // below relies on; setting kodo.TransactionMode to "local" afterwards is what turns
        // managed mode off.
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            JDBCConnectionFactory.class.getName());
        PersistenceManagerFactory pmf =
            JDOHelper.getPersistenceManagerFactory(props);
        assertTrue(((JDBCConnectionFactory) pmf).isTransactionModeManaged());
        assertEquals("jdbc:hsqldb:mem:e9props", pmf.getConnectionURL());

        props.setProperty("kodo.TransactionMode", "local");
        assertFalse(new JDBCConnectionFactory(props)
            .isTransactionModeManaged());
    }

    @Test
    public void testManagedConnectionFactory() throws Exception {
        JDBCManagedConnectionFactory mcf = new JDBCManagedConnectionFactory();
        mcf.setConnectionDriverName("org.hsqldb.jdbc.JDBCDriver");
        mcf.setConnectionURL("jdbc:hsqldb:mem:e9jca");
        mcf.setConnectionUserName("SA");
        // Any call to allocateConnection fails the test with an AssertionError, which a catch of
        // LicenseException would not swallow.
        ConnectionManager cm = new ConnectionManager() {
            public Object allocateConnection(ManagedConnectionFactory f,
                ConnectionRequestInfo info) {
                throw new AssertionError("allocateConnection");
            }
        };
        JDBCConnectionFactory cf = (JDBCConnectionFactory)
            mcf.createConnectionFactory(cm);
        assertEquals("jdbc:hsqldb:mem:e9jca", cf.getConnectionURL());
        // Unlike a bean, a connection factory made by the managed connection factory is in local
        // transaction mode.
        assertFalse(cf.isTransactionModeManaged());
        ResourceAdapterMetaData meta = cf.getMetaData();
        assertEquals("1.5", meta.getSpecVersion());
        assertTrue(meta.supportsLocalTransactionDemarcation());
        try {
            cf.getConnection();
            fail("no licence refusal");
        } catch (LicenseException le) {
        }

        // The manager doubles as a CCI Connection: its metadata gives the user name set on the
        // managed connection factory, and closing the connection closes the manager.
        Connection conn = (Connection) behindCheck(cf).getPersistenceManager();
        assertEquals("SA", conn.getMetaData().getUserName());
        conn.close();
        assertTrue(((KodoPersistenceManager) conn).isClosed());

        try {
            // The managed connection factory makes no managed connections, throwing
            // NotSupportedException, and matches none, returning null.
            mcf.createManagedConnection(null, null);
            fail("managed connection made");
        } catch (NotSupportedException nse) {
        }
        assertNull(mcf.matchManagedConnections(null, null, null));
    }

    @Test
    public void testReference() throws Exception {
        // install returns the earlier naming setting, which the finally block hands to uninstall
        // so later tests see the environment unchanged.
        String prev = TestNaming.install();
        try {
            JDBCConnectionFactory cf = new JDBCConnectionFactory
                (TestPMs.props("hsqldb", "e9jndi"));
            JDBCConnectionFactory cf2 = new JDBCConnectionFactory
                (TestPMs.props("hsqldb", "e9jndi"));
            Context ctx = new InitialContext();
            // One factory is bound through its Reference and the other as itself; both lookups
            // must return the very instance bound, not a rebuilt one.
            ctx.bind("jdo/e9", cf.getReference());
            ctx.bind("jdo/e9b", cf2);
            assertSame(cf, new InitialContext().lookup("jdo/e9"));
            assertSame(cf2, new InitialContext().lookup("jdo/e9b"));
        } finally {
            TestNaming.uninstall(prev);
        }
    }

    /**
     * Closing the connection factory closes its factory, and with it the
     * persistence manager server started through it.
     */
    @Test
    public void testClose() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed so the persistence manager
        // server can bind that number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Properties props = TestPMs.props("hsqldb", "e9close");
        props.setProperty("kodo.PersistenceManagerServer",
            "tcp(Host=127.0.0.1, Port=" + port + ")");
        JDBCConnectionFactory cf = new JDBCConnectionFactory(props);
        assertTrue(cf.startPersistenceManagerServer());
        cf.close();
        assertTrue(cf.isClosed());
        try {
            // A ConnectException shows nothing listens on the port after close; a successful
            // connect reaches fail.
            new Socket("127.0.0.1", port).close();
            fail("port open");
        } catch (ConnectException ce) {
        }
    }
}
