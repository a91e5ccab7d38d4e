/*
 * Builds a JDBC persistence manager factory through JDOHelper from HSQLDB in-memory settings and
 * checks what the factory and its configuration report. props supplies the shared connection keys
 * for a named in-memory database, and each test adds its own keys before asking JDOHelper for the
 * factory. The first test also reads back the log file the factory was told to use. It checks that
 * a second lookup with equal properties returns the same instance, and that a setter throws once
 * the configuration is frozen. The second test shows that a bad plug-in class name fails only when
 * the plug-in is instantiated, not when the factory is made.
 */
package kodo.jdbc.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import kodo.conf.JDOConfiguration;
import kodo.ee.AutomaticManagedRuntime;
import kodo.runtime.NoLockManager;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.util.FatalUserException;

import org.junit.Test;

/**
 * The program start up to the factory: JDOHelper, the configuration read
 * from the properties, the factory pool and the frozen configuration.
 */
public class JDBCPersistenceManagerFactoryTest {

    /**
     * The database name goes into the in-memory URL, so tests passing different names get separate
     * databases; the factory class key is what makes JDOHelper build a
     * JDBCPersistenceManagerFactory.
     */
    static Properties props(String db) {
        Properties props = new Properties();
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            JDBCPersistenceManagerFactory.class.getName());
        props.setProperty("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbc.JDBCDriver");
        props.setProperty("javax.jdo.option.ConnectionURL",
            "jdbc:hsqldb:mem:" + db);
        props.setProperty("javax.jdo.option.ConnectionUserName", "SA");
        return props;
    }

    @Test
    public void testFactoryFromJDOHelper() throws Exception {
        File log = File.createTempFile("pmftest", ".log");
        log.deleteOnExit();
        Properties props = props("pmftest");
        props.setProperty("javax.jdo.option.Optimistic", "false");
        props.setProperty("kodo.LockTimeout", "500");
        // An unknown kodo key does not stop the factory from being built; it only produces the
        // warning checked further down in the log text.
        props.setProperty("kodo.NoSuchSetting", "x");
        // Sends the log to the temp file, so the warning about the unknown key can be read back
        // from disk.
        props.setProperty("kodo.Log", "kodo(File=" + log.getPath() + ")");

        PersistenceManagerFactory pmf =
            JDOHelper.getPersistenceManagerFactory(props);
        assertTrue(pmf instanceof JDBCPersistenceManagerFactory);
        assertEquals("jdbc:hsqldb:mem:pmftest", pmf.getConnectionURL());
        assertEquals("org.hsqldb.jdbc.JDBCDriver",
            pmf.getConnectionDriverName());
        assertEquals("SA", pmf.getConnectionUserName());
        assertFalse(pmf.getOptimistic());
        JDOConfiguration conf =
            ((JDBCPersistenceManagerFactory) pmf).getConfiguration();
        assertEquals(500, conf.getLockTimeout());
        // the default write lock level is "write"
        assertEquals(20, conf.getWriteLockLevelConstant());
        // default plug-ins
        assertTrue(conf.newLockManagerInstance() instanceof NoLockManager);
        assertTrue(conf.getManagedRuntimeInstance()
            instanceof AutomaticManagedRuntime);

        // the same properties find the pooled factory
        assertSame(pmf, JDOHelper.getPersistenceManagerFactory(props));
        assertSame(pmf, PersistenceManagerFactoryImpl.getPooledFactory(props));

        // The warning must already be in the file once the factory has been returned, so the file
        // is read only once, with no waiting.
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("WARN [kodo.Runtime]")
            && text.contains("kodo.NoSuchSetting"));

        // The setter must throw FatalUserException; the assertion after the catch confirms the
        // value also stayed false.
        try {
            pmf.setOptimistic(true);
            fail("frozen configuration changed");
        } catch (FatalUserException fue) {
        }
        assertFalse(pmf.getOptimistic());
    }

    @Test
    public void testBadPluginClassName() {
        Properties props = props("badplugin");
        // The class need not exist: JDOHelper still returns a factory, and the failure shows only
        // when newLockManagerInstance tries to make the plug-in.
        props.setProperty("kodo.LockManager", "kodo.runtime.NoSuchManager");
        JDBCPersistenceManagerFactory pmf = (JDBCPersistenceManagerFactory)
            JDOHelper.getPersistenceManagerFactory(props);
        try {
            pmf.getConfiguration().newLockManagerInstance();
            fail("bad plug-in class made");
        } catch (FatalUserException fue) {
        }
    }
}
