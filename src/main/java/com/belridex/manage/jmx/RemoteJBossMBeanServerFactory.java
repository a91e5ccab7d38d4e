/*
 * Builds MBeanServer views of JBoss RemoteMBeanServer connections by driving a
 * ConnectorFactoryService MBean registered in a private local MBeanServer. The constructor
 * registers and configures that service, then runs create and start on it. After that,
 * getConnectors lists the connectors reachable through a JNDI host and port,
 * createRemoteMBeanServer turns one connector into a connection wrapped in
 * JBossRemoteMBeanServerProxy, and destroyRemoteMBeanServer asks the service to remove it. All
 * connector work goes through invoke on _factoryName; the convenience overloads pick either the
 * first connector or the one with a matching JNDI name.
 */
package com.belridex.manage.jmx;

import com.belridex.log.Log;

import java.util.Hashtable;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.jboss.jmx.connector.ConnectorFactoryImpl;
import org.jboss.jmx.connector.RemoteMBeanServer;

import serp.util.Localizer;

/**
 * Instantiates {@link javax.management.MBeanServer}s that represent instances
 * of {@link org.jboss.jmx.connector.RemoteMBeanServer} in remote JBoss servers.
 */
public class RemoteJBossMBeanServerFactory implements RemoteMBeanServerFactory {
	/**
	 * Each factory instance creates its own local MBeanServer, which here hosts only the connector
	 * factory service.
	 */
	MBeanServer _localServer = MBeanServerFactory.createMBeanServer();
	ObjectName _factoryName;

	public RemoteJBossMBeanServerFactory()
			throws Exception {
		// Loading the service class first makes a missing connector library fail here with
		// ClassNotFoundException, before anything is registered.
		Class.forName ("org.jboss.jmx.connector.ConnectorFactoryService");
		_factoryName = new ObjectName(_localServer.getDefaultDomain(),
							"name", "ConnectorFactory");
		_localServer.createMBean("org.jboss.jmx.connector.ConnectorFactoryService", 
									_factoryName);
		// The attribute is set before the create and start lifecycle operations, and those two run
		// in that order.
		_localServer.setAttribute(_factoryName,
					new Attribute("NotificationType", new Integer(1)));
		_localServer.invoke(_factoryName, "create", new Object[0], new String[0]);
		_localServer.invoke(_factoryName, "start", new Object[0], new String[0]);
	}

	public Iterator getConnectors(String jndiHost, int jndiPort)
			throws Exception {
		// JNDI settings are set as system properties and also passed to
		// the connector factory
		System.setProperty("java.naming.factory.initial",
						"org.jnp.interfaces.NamingContextFactory" );
		// The system properties and the Hashtable receive the same three values. The provider URL
		// is the jnp scheme followed by the host, a colon and the port, and setting system
		// properties changes JNDI defaults for the whole JVM.
		System.setProperty("java.naming.provider.url", "jnp://" + jndiHost + ":" 
						+ jndiPort);
		System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
		Hashtable propsHash = new Hashtable();
		propsHash.put("java.naming.factory.initial",
						"org.jnp.interfaces.NamingContextFactory" );
		propsHash.put("java.naming.provider.url", "jnp://" + jndiHost + ":" 
						+ jndiPort);
		propsHash.put( "java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
		// The signature lists the declared parameter types, Hashtable and IConnectorTester, rather
		// than the runtime classes, so the service's getConnectors operation is matched by those
		// types.
		Iterator connectors = (Iterator)_localServer.invoke(_factoryName,
										"getConnectors",
							new Object[] {propsHash, 
									new ConnectorFactoryImpl.JBossConnectorTester()},
							new String[] {Hashtable.class.getName(), 
									ConnectorFactoryImpl.IConnectorTester.class.getName()});
		return connectors;
	}

	public MBeanServer createRemoteMBeanServer(ConnectorFactoryImpl.ConnectorName connector,
						Log log) throws Exception {
		// The signature uses the connector's runtime class name. A null connector fails with
		// NullPointerException at getClass before the invoke runs.
		RemoteMBeanServer server =
			(RemoteMBeanServer)_localServer.invoke(_factoryName, "createConnection",
				new Object[] {connector}, new String[] {connector.getClass().getName()});
		// A null connection becomes a checked Exception with the localized jboss-cant-create-conn
		// message.
		if (server == null) {
			throw new Exception(s_loc.get("jboss-cant-create-conn"));
		}
		return new JBossRemoteMBeanServerProxy(server, this, connector, log);
	}

	public void destroyRemoteMBeanServer(ConnectorFactoryImpl.ConnectorName connector)
						throws Exception {
		_localServer.invoke(_factoryName, "removeConnection",
			new Object[] {connector}, new String[] {connector.getClass().getName()});
	}

	/**
	 * Utility method to create the first RemoteMBeanServer on the named host.
	 */
	public MBeanServer createDefaultRemoteMBeanServer(String host, int port, 
			Log log) throws Exception {
		Iterator connectors = getConnectors(host, port);
		// Only the first connector is used; when none is found the method returns null rather than
		// throwing.
		if (connectors.hasNext()) {
			ConnectorFactoryImpl.ConnectorName connector =
				(ConnectorFactoryImpl.ConnectorName)connectors.next();
			return createRemoteMBeanServer(connector, log);
		}
		return null;
	}

	/**
	 * Utility method to create a specified RemoteMBeanServer from an Iterator
	 * of available servers.
	 */
	public MBeanServer createRemoteMBeanServer(String connectorName, 
			Iterator connectors, Log log) throws Exception {
		// The scan is linear and advances the caller's iterator, so entries before the match are
		// consumed. The method returns null when no connector's JNDI name equals connectorName.
		while (connectors.hasNext()) {
			ConnectorFactoryImpl.ConnectorName connector =
				(ConnectorFactoryImpl.ConnectorName)connectors.next();
			if (connectorName.equals(connector.getJNDIName())) {
				return createRemoteMBeanServer(connector, log);
			}
		}
		return null;
	}

	/**
	 * Utility method to create a specified RemoteMBeanServer from the
	 * servers available on the given host and port.
	 */
	public MBeanServer createRemoteMBeanServer(String connectorJndiName,
			String host, int port, Log log) throws Exception {
		Iterator connectors = getConnectors(host, port);
		return createRemoteMBeanServer(connectorJndiName, connectors, log);
	}

	static Class factoryClass;
	/**
	 * Same lazy Class lookup as in the proxy class, selecting this package's localized messages.
	 */
	private static final Localizer s_loc = Localizer.forPackage
		(factoryClass == null ? (factoryClass =
			classForName("com.belridex.manage.jmx.RemoteJBossMBeanServerFactory"))
			: factoryClass);
	
	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException ex) {
			// this shouldn't happen
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
