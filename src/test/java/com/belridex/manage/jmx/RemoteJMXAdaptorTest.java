/*
 * Starts a factory whose kodo.RemoteJMXAdaptor serves its MBeans through MX4J's JRMP connector on
 * a free loopback port. The test connects with a JRMPConnector through an RMI registry context and
 * wraps the remote server in an MX4JRemoteMBeanServerProxy. Reads through the proxy must match the
 * local server, and after the configuration closes, a read must fail with a ManageRuntimeException
 * caused by a RemoteException.
 */
package com.belridex.manage.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.manage.LogManagement;
import com.belridex.manage.ManageRuntimeException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

import kodo.conf.JDOConfiguration;

import mx4j.connector.rmi.jrmp.JRMPConnector;

import org.junit.Test;

/**
 * kodo.RemoteJMXAdaptor=mx4j-jrmp serves the MBeans over RMI on the
 * loopback address.
 */
public class RemoteJMXAdaptorTest {

    @Test
    public void testRemoteRead() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        ServerSocket socket = new ServerSocket(0, 1,
            InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        // The socket only finds a free port; it is closed so that the adaptor can bind that port.
        socket.close();

        Properties props = new Properties();
        props.setProperty("kodo.MBeanServerStrategy", "create");
        props.setProperty("kodo.MBeans", "runtime");
        props.setProperty("kodo.RemoteJMXAdaptor", "mx4j-jrmp(Port=" + port
            + ")");
        JDOConfiguration conf = MBeansTest.start("remotejmx", props);

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.rmi.registry.RegistryContextFactory");
        // The connector looks up the server in the RMI registry at the adaptor's port.
        env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + port);
        JRMPConnector connector = new JRMPConnector();
        connector.connect("jrmp", env);
        MBeanServer remote = new MX4JRemoteMBeanServerProxy
            (connector.getRemoteMBeanServer(),
            conf.getLog(LogManagement.LOG_MANAGEMENT));
        ObjectName rt = MBeanHelper.getObjectName("Runtime", null, conf);
        assertTrue(remote.getAttribute(rt, "UsedMemory") instanceof Double);
        // Both sides must count the same number of MBeans.
        assertEquals(conf.getMBeanServer().getMBeanCount(),
            remote.getMBeanCount());

        // once the adaptor is closed, a remote call fails as documented
        conf.close();
        try {
            remote.getAttribute(rt, "UsedMemory");
            fail("closed adaptor answered");
        } catch (ManageRuntimeException mre) {
            // The proxy wraps the RMI failure instead of letting the RemoteException through.
            assertTrue(mre.getCause() instanceof RemoteException);
        }
    }
}
