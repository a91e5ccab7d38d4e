/*
 * Adapts an mx4j RemoteMBeanServer to the standard MBeanServer interface by forwarding each
 * supported call to the wrapped remote server held in _rs. Every forwarding method follows one
 * pattern. A RemoteException from the remote call is logged at error level with the localized
 * rmi-error message and at debug level with the exception, then rethrown as an unchecked
 * ManageRuntimeException that carries the cause. Methods with no forwarding target throw
 * ManageRuntimeException at once without contacting the remote server; these are the overloads
 * taking a listener ObjectName, instantiate, registerMBean, deserialize, getDomains and the class
 * loader lookups. The localizer s_loc is resolved once when the class is initialized and is shared
 * by all instances.
 */
package com.belridex.manage.jmx;

import com.belridex.log.Log;
import com.belridex.manage.ManageRuntimeException;

import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import mx4j.connector.RemoteMBeanServer;

import serp.util.Localizer;

/**
 * Represents a proxy to a {@link RemoteMBeanServer} that adapts it to
 * the {@link javax.management.MBeanServer} interface.
 */
public class MX4JRemoteMBeanServerProxy implements MBeanServer {
	/**
	 * Remote server that receives every forwarded call; it is assigned only by the constructor.
	 */
	private RemoteMBeanServer _rs;
	/**
	 * Receives the error and debug entries written when a remote call fails with a
	 * RemoteException.
	 */
	private Log _log;

	/**
	 * Neither argument is checked here. A null rs surfaces as a NullPointerException on the first
	 * forwarded call, and a null log surfaces the first time a RemoteException has to be logged.
	 */
	public MX4JRemoteMBeanServerProxy(RemoteMBeanServer rs, Log log) {
		_rs = rs;
		_log = log;
	}

	public void addNotificationListener(ObjectName name,
		NotificationListener listener, NotificationFilter filter, Object handback)
		throws InstanceNotFoundException {
		try {
			_rs.addNotificationListener(name, listener, filter, handback);
		} catch (RemoteException e) {
			// Only the message goes to error level; the stack trace appears only through the debug
			// entry on the next line.
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			// Wrapping in an unchecked exception keeps the MBeanServer method signature, which
			// does not declare RemoteException, while the original exception stays reachable as
			// the cause.
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public void addNotificationListener(ObjectName name, ObjectName listener,
			NotificationFilter filter, Object handback)
		throws InstanceNotFoundException {
		// Listeners named by ObjectName are not forwarded, so callers get an unchecked
		// ManageRuntimeException rather than one of the declared JMX exceptions.
		throw new ManageRuntimeException("Unsupported operation");
	}

	public void removeNotificationListener(ObjectName name,
		NotificationListener listener)
		throws InstanceNotFoundException, ListenerNotFoundException {
		try {
			// Passes null for filter and handback, so this overload reaches the same four-argument
			// remote call as the full overload further down.
			_rs.removeNotificationListener(name, listener, null, null);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public void removeNotificationListener(ObjectName name,
		ObjectName listener)
		throws InstanceNotFoundException, ListenerNotFoundException {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public void removeNotificationListener(ObjectName name,
		ObjectName listener, NotificationFilter filter, Object handback)
		throws InstanceNotFoundException, ListenerNotFoundException {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public void removeNotificationListener(ObjectName name,
		NotificationListener listener,
		NotificationFilter filter,
		Object handback)
		throws InstanceNotFoundException, ListenerNotFoundException {
		try {
			// Unlike the two-argument overload, filter and handback are forwarded as given, so the
			// remote side can match one specific registration.
			_rs.removeNotificationListener(name, listener, filter, handback);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public Object instantiate(String className)
		throws ReflectionException, MBeanException {
		// None of the four instantiate overloads is forwarded, so this proxy offers no way to
		// build an object without registering it; the createMBean overloads are the forwarded
		// route.
		throw new ManageRuntimeException("Unsupported operation");
	}

	public Object instantiate(String className, ObjectName loaderName)
		throws ReflectionException, MBeanException,
		InstanceNotFoundException {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public Object instantiate(String className, ObjectName loaderName,
		Object[] parameters, String[] signature)
		throws ReflectionException, MBeanException,
		InstanceNotFoundException {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public Object instantiate(String className, Object[] parameters, 
		String[] signature)
		throws ReflectionException, MBeanException {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public ObjectInstance createMBean(String className, ObjectName name)
		throws ReflectionException, InstanceAlreadyExistsException,
		MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		try {
			// Creation and registration both happen on the remote server, and the ObjectInstance
			// returned is the one it reports.
			return _rs.createMBean(className, name);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public ObjectInstance createMBean(String className, ObjectName name, 
		ObjectName loaderName)
		throws ReflectionException, InstanceAlreadyExistsException,
		MBeanRegistrationException, MBeanException,
		NotCompliantMBeanException, InstanceNotFoundException {
		try {
			return _rs.createMBean(className, name, loaderName);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public ObjectInstance createMBean(String className, ObjectName name, 
		Object[] parameters, String[] signature)
		throws ReflectionException, InstanceAlreadyExistsException,
		MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		try {
			return _rs.createMBean(className, name, parameters, signature);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public ObjectInstance createMBean(String className, ObjectName name, 
		ObjectName loaderName, Object[] parameters, String[] signature)
		throws ReflectionException, InstanceAlreadyExistsException,
		MBeanRegistrationException, MBeanException,
		NotCompliantMBeanException, InstanceNotFoundException {
		try {
			return _rs.createMBean(className, name, loaderName, parameters, signature);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public ObjectInstance registerMBean(Object mbean, ObjectName name)
		throws InstanceAlreadyExistsException, MBeanRegistrationException,
		NotCompliantMBeanException {
		// A locally held MBean object is not forwarded; createMBean lets the remote server build
		// and register one by class name instead.
		throw new ManageRuntimeException("Unsupported operation");
	}

	public void unregisterMBean(ObjectName objectName)
		throws InstanceNotFoundException, MBeanRegistrationException {
		try {
			_rs.unregisterMBean(objectName);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public ObjectInputStream deserialize(String className, 
						ObjectName loaderName, byte[] data)
		throws InstanceNotFoundException, OperationsException,
		ReflectionException {
		// All three deserialize overloads throw before touching their arguments, so the byte array
		// is never read.
		throw new ManageRuntimeException("Unsupported operation");
	}

	public ObjectInputStream deserialize(String className, byte[] data)
		throws OperationsException, ReflectionException {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public ObjectInputStream deserialize(ObjectName name, byte[] data)
		throws InstanceNotFoundException, OperationsException {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public Object getAttribute(ObjectName name, String attribute)
		throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException {
		try {
			// Only RemoteException is caught here; any other exception from the remote call,
			// declared or unchecked, reaches the caller unchanged.
			return _rs.getAttribute(name, attribute);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public void setAttribute(ObjectName name, Attribute attribute)
		throws InstanceNotFoundException, AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException {
		try {
			_rs.setAttribute(name, attribute);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public AttributeList getAttributes(ObjectName name, 
		String[] attributeNames)
		throws InstanceNotFoundException, ReflectionException {
		try {
			return _rs.getAttributes(name, attributeNames);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public AttributeList setAttributes(ObjectName name, 
			AttributeList attributes)
		throws InstanceNotFoundException, ReflectionException {
		try {
			return _rs.setAttributes(name, attributes);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public Object invoke(ObjectName name, String operName, Object[] parameters, 
				String[] signature)
		throws InstanceNotFoundException, MBeanException, ReflectionException {
		try {
			// The parameters and signature arrays are passed through untouched; they are not
			// checked against each other here.
			return _rs.invoke(name, operName, parameters, signature);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public String getDefaultDomain() {
		try {
			return _rs.getDefaultDomain();
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public Integer getMBeanCount() {
		try {
			// Nothing is cached, so each call is a fresh remote call and may fail with
			// ManageRuntimeException.
			return _rs.getMBeanCount();
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public boolean isRegistered(ObjectName objectname) {
		// A lost connection shows up as ManageRuntimeException rather than as a false result.
		try {
			return _rs.isRegistered(objectname);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public MBeanInfo getMBeanInfo(ObjectName name)
		throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {
		try {
			return _rs.getMBeanInfo(name);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public ObjectInstance getObjectInstance(ObjectName name)
			throws InstanceNotFoundException {
		try {
			return _rs.getObjectInstance(name);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public boolean isInstanceOf(ObjectName name, String className)
		throws InstanceNotFoundException {
		try {
			return _rs.isInstanceOf(name, className);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public Set queryMBeans(ObjectName name, QueryExp query) {
		try {
			// The Set comes straight from the remote server with no conversion of its elements.
			return _rs.queryMBeans(name, query);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public Set queryNames(ObjectName name, QueryExp query) {
		try {
			return _rs.queryNames(name,query);
		} catch (RemoteException e) {
			_log.error(s_loc.get("rmi-error"));
			_log.debug(s_loc.get("rmi-error"), e);
			throw new ManageRuntimeException(s_loc.get("rmi-error"), e);
		}
	}

	public String[] getDomains() {
		// Domain listing and the three class loader lookups below are not forwarded and throw
		// ManageRuntimeException.
		throw new ManageRuntimeException("Unsupported operation");
	}

	public ClassLoader getClassLoaderFor(ObjectName mbeanName) {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public ClassLoader getClassLoader(ObjectName loaderName) {
		throw new ManageRuntimeException("Unsupported operation");
	}

	public javax.management.loading.ClassLoaderRepository getClassLoaderRepository() {
		throw new ManageRuntimeException("Unsupported operation");
	}

	/**
	 * Holds this class's Class object and is filled in by the s_loc initializer below.
	 */
	static Class proxyClass;
	/**
	 * Static initializers run in textual order, so proxyClass is still null here and the ternary
	 * calls classForName once. The resulting class selects the package whose localized messages,
	 * such as rmi-error, s_loc supplies.
	 */
	private static Localizer s_loc = Localizer.forPackage
		(proxyClass == null ? (proxyClass =
			classForName("com.belridex.manage.jmx.MX4JRemoteMBeanServerProxy"))
			: proxyClass);
	
	/**
	 * Converts a checked ClassNotFoundException into a NoClassDefFoundError so the method can be
	 * called from a static initializer, which cannot throw checked exceptions.
	 */
	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException ex) {
			// this shouldn't happen
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
