/*
 * Starts JDBC persistence manager factories on in-memory HSQLDB databases and checks the MBeans
 * they publish. start() builds a factory from JDO properties plus the caller's extra settings and
 * returns its configuration; the other tests in this package call it as well. One test reads and
 * writes the Log MBean's DefaultLevel and watches the Runtime MBean's ThreadCount rise while 20
 * threads wait on a latch. The other gives an unknown server strategy and expects no server and a
 * logged warning that names it.
 */
package com.belridex.manage.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.jdo.JDOHelper;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;

import org.junit.Test;

/**
 * Starting a factory publishes the MBeans of kodo.MBeans on the server
 * that kodo.MBeanServerStrategy chooses.
 */
public class MBeansTest {

    /**
     * The db name picks a separate in-memory HSQLDB database, so callers passing different names
     * do not share data.
     */
    public static JDOConfiguration start(String db, Properties extra) {
        Properties props = new Properties();
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            JDBCPersistenceManagerFactory.class.getName());
        props.setProperty("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbc.JDBCDriver");
        props.setProperty("javax.jdo.option.ConnectionURL",
            "jdbc:hsqldb:mem:" + db);
        // Applied last, so the caller's entries replace the settings above for any key they share.
        props.putAll(extra);
        return ((JDBCPersistenceManagerFactory) JDOHelper.
            getPersistenceManagerFactory(props)).getConfiguration();
    }

    @Test
    public void testFactoryPublishesMBeans() throws Exception {
        Properties props = new Properties();
        props.setProperty("kodo.MBeanServerStrategy", "create");
        props.setProperty("kodo.MBeans", "log, runtime");
        props.setProperty("kodo.Log", "kodo(DefaultLevel=warn)");
        JDOConfiguration conf = start("mbeans", props);
        MBeanServer server = conf.getMBeanServer();
        // The two MBeans listed in kodo.MBeans must be the only names in the package's domain.
        assertEquals(2, server.queryNames(new ObjectName
            (MBeanHelper.DOMAIN + ":*"), null).size());

        // the log settings, read and written live
        ObjectName log = MBeanHelper.getObjectName("Log", null, conf);
        assertEquals("warn", server.getAttribute(log, "DefaultLevel"));
        // The write must act on the live configuration: afterwards a channel obtained from conf
        // reports trace as enabled.
        server.setAttribute(log, new Attribute("DefaultLevel", "trace"));
        assertTrue(conf.getLog("com.belridex.Manage").isTraceEnabled());

        // the runtime statistics follow the process
        ObjectName rt = MBeanHelper.getObjectName("Runtime", null, conf);
        double before = ((Double) server.getAttribute(rt, "ThreadCount")).
            doubleValue();
        // The latch keeps every started thread alive until the second reading has been taken.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread[] threads = new Thread[20];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    try {
                        latch.await();
                    } catch (InterruptedException ie) {
                    }
                }
            };
            threads[i].start();
        }
        double during = ((Double) server.getAttribute(rt, "ThreadCount")).
            doubleValue();
        latch.countDown();
        for (int i = 0; i < threads.length; i++)
            threads[i].join();
        // At least 15 of the 20 added threads must show, which leaves room for other threads
        // ending between the two readings.
        assertTrue(before + " " + during, during >= before + 15);
    }

    @Test
    public void testUnknownStrategy() throws Exception {
        File file = File.createTempFile("mbeans", ".log");
        file.deleteOnExit();
        Properties props = new Properties();
        // An unrecognised name: the factory must still start, with no MBean server and a warning
        // on com.belridex.Manage that contains the name.
        props.setProperty("kodo.MBeanServerStrategy", "bogus");
        props.setProperty("kodo.MBeans", "runtime");
        props.setProperty("kodo.Log", "kodo(File=" + file.getPath() + ")");
        JDOConfiguration conf = start("mbeansbogus", props);
        assertNull(conf.getMBeanServer());
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("WARN [com.belridex.Manage]")
            && text.contains("bogus"));
    }
}
