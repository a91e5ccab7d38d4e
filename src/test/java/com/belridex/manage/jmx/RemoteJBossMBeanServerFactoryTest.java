package com.belridex.manage.jmx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belridex.log.Log;
import com.belridex.manage.LogManagement;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.MarshalledObject;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import kodo.conf.JDOConfiguration;

import org.jboss.jmx.adaptor.rmi.RMIAdaptorImpl;
import org.jnp.interfaces.Naming;
import org.junit.Test;

/**
 * RemoteJBossMBeanServerFactory finds and reads a JBoss MBean server, here a
 * stand-in: the RMI adaptor of a factory's MBean server listed as
 * <code>jmx:127.0.0.1:rmi</code> by a naming server on the loopback address.
 * Discovery is off (jndi.properties of the tests).
 */
public class RemoteJBossMBeanServerFactoryTest {

    /**
     * Stand-in for the naming server of a JBoss server: it hands its RMI
     * stub to each client that connects to its port, and keeps the
     * bindings of its root context in a map.
     */
    static class NamingStandIn implements Naming {

        /**
         * Keyed by the name's string form and synchronized, since RMI calls can arrive on
         * different threads.
         */
        final Map bindings = Collections.synchronizedMap(new HashMap());

        /**
         * An existing name is not refused: bind replaces the entry just as rebind does, and the
         * className argument is ignored.
         */
        public void bind(Name name, Object obj, String className) {
            bindings.put(name.toString(), obj);
        }

        public void rebind(Name name, Object obj, String className) {
            bindings.put(name.toString(), obj);
        }

        public void unbind(Name name) {
            bindings.remove(name.toString());
        }

        /**
         * A missing name raises NameNotFoundException instead of returning null, so a lookup of an
         * unbound name fails the JNDI way.
         */
        public Object lookup(Name name) throws NamingException {
            Object obj = bindings.get(name.toString());
            if (obj == null)
                throw new NameNotFoundException(name.toString());
            return obj;
        }

        /**
         * The name argument is ignored: every entry of the flat root map is listed, together with
         * the class name of the bound object.
         */
        public Collection list(Name name) {
            Collection list = new ArrayList();
            // Iterating a view of a synchronizedMap needs the map's own lock, or a concurrent bind
            // could break the iteration.
            synchronized (bindings) {
                for (Iterator itr = bindings.entrySet().iterator();
                    itr.hasNext();) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    list.add(new NameClassPair((String) entry.getKey(),
                        entry.getValue().getClass().getName()));
                }
            }
            return list;
        }

        public Collection listBindings(Name name) {
            throw new UnsupportedOperationException();
        }

        public Context createSubcontext(Name name) {
            throw new UnsupportedOperationException();
        }

        /**
         * Serve the stub on a loopback port until the socket closes.
         */
        ServerSocket serve() throws Exception {
            // Exporting on port 0 lets RMI choose the port; the MarshalledObject holds the
            // serialized stub, which is written whole to each client.
            final MarshalledObject stub = new MarshalledObject
                (UnicastRemoteObject.exportObject(this, 0));
            // Port 0 takes any free port, with a backlog of 5, bound to the loopback address only;
            // the caller reads the port from the returned socket.
            final ServerSocket socket = new ServerSocket(0, 5,
                InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // Each client gets one stub and its stream is closed; the loop ends only
                        // when accept throws, as it does once the socket is closed.
                        while (true) {
                            Socket client = socket.accept();
                            ObjectOutputStream out = new ObjectOutputStream
                                (client.getOutputStream());
                            out.writeObject(stub);
                            out.close();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // Daemon, so this thread cannot keep the JVM running if the socket is never closed.
            thread.setDaemon(true);
            thread.start();
            return socket;
        }
    }

    @Test
    public void testRemoteJBossServer() throws Exception {
        // Makes exported stubs carry the loopback address, so clients call back on 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Properties props = new Properties();
        props.setProperty("kodo.MBeanServerStrategy", "create");
        props.setProperty("kodo.MBeans", "runtime");
        JDOConfiguration conf = MBeansTest.start("jboss", props);

        NamingStandIn naming = new NamingStandIn();
        ServerSocket socket = naming.serve();
        int port = socket.getLocalPort();
        // The adaptor wraps the factory's own MBean server, so remote reads reach the Runtime
        // MBean that start registered.
        RMIAdaptorImpl adaptor = new RMIAdaptorImpl(conf.getMBeanServer());
        // the factory sets these for the whole JVM; later tests need them back
        String[] keys = { Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL,
            Context.URL_PKG_PREFIXES };
        // Saved before the factory runs, so the finally block can put each property back or clear
        // it if it was unset.
        String[] prev = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            prev[i] = System.getProperty(keys[i]);
        try {
            // The stub is bound rather than the adaptor itself, under the name the factory derives
            // for host 127.0.0.1.
            naming.bindings.put("jmx:127.0.0.1:rmi",
                RemoteObject.toStub(adaptor));

            Log log = conf.getLog(LogManagement.LOG_MANAGEMENT);
            RemoteJBossMBeanServerFactory factory =
                new RemoteJBossMBeanServerFactory();
            // A name with no binding must give null rather than an exception.
            assertNull(factory.createRemoteMBeanServer("jmx:other:rmi",
                "127.0.0.1", port, log));
            // The default name is built from the host, so it must match the binding made above.
            MBeanServer remote = factory.createDefaultRemoteMBeanServer
                ("127.0.0.1", port, log);
            assertNotNull(remote);
            ObjectName rt = MBeanHelper.getObjectName("Runtime", null, conf);
            assertTrue(remote.getAttribute(rt, "ThreadCount")
                instanceof Double);
            // the connection has no getDomains: taken from the names
            assertTrue(Arrays.asList(remote.getDomains()).contains
                (MBeanHelper.DOMAIN));
            ((JBossRemoteMBeanServerProxy) remote).close();
        } finally {
            // Runs even when an assertion failed, so later tests see the JVM's JNDI properties as
            // they were.
            for (int i = 0; i < keys.length; i++)
                if (prev[i] == null)
                    System.clearProperty(keys[i]);
                else
                    System.setProperty(keys[i], prev[i]);
            socket.close();
            // true unexports even while calls are still in progress.
            UnicastRemoteObject.unexportObject(adaptor, true);
            UnicastRemoteObject.unexportObject(naming, true);
        }
    }
}
