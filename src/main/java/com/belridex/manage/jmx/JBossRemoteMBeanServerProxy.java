/*
 * Presents a remote JMX server, reached through a JBoss connector, as a local MBeanServer. Nearly
 * every method passes its arguments straight to the RemoteMBeanServer and returns its result.
 * Checked JMX exceptions pass through untouched, while any RuntimeException from the remote call
 * goes through fail, which logs it and wraps it in a ManageRuntimeException. getDomains is built
 * from queryNames instead, and the three class loader methods throw at once without touching the
 * server. The factory and the connector name are kept so that close can ask the factory to tear
 * down this connection.
 */
package com.belridex.manage.jmx;

import com.belridex.log.Log;
import com.belridex.manage.ManageRuntimeException;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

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
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

import org.jboss.jmx.connector.ConnectorFactoryImpl;
import org.jboss.jmx.connector.RemoteMBeanServer;

import serp.util.Localizer;

/**
 * Adapts a connection to a remote JBoss MBean server to the
 * {@link MBeanServer} interface. Every call is forwarded; a failure of the
 * connection is logged and thrown as {@link ManageRuntimeException}.
 * The class loader calls, which the connection lacks, are unsupported.
 */
public class JBossRemoteMBeanServerProxy
    implements MBeanServer
{
    /**
     * Supplies the localized text for the rmi-error key that fail uses.
     */
    private static final Localizer s_loc = Localizer.forPackage
        (JBossRemoteMBeanServerProxy.class);

    /**
     * Target of every forwarded call.
     */
    private final RemoteMBeanServer _server;
    /**
     * Both are used only by close, where the factory destroys the connection named by the
     * connector.
     */
    private final RemoteJBossMBeanServerFactory _factory;
    private final ConnectorFactoryImpl.ConnectorName _connector;
    /**
     * Receives the failure reports from fail.
     */
    private final Log _log;

    /**
     * Takes a connection that is already open; no remote call is made here.
     */
    public JBossRemoteMBeanServerProxy(RemoteMBeanServer server,
        RemoteJBossMBeanServerFactory factory,
        ConnectorFactoryImpl.ConnectorName connector, Log log)
    {
        _server = server;
        _factory = factory;
        _connector = connector;
        _log = log;
    }

    /**
     * Close the connection to the remote server.
     */
    public void close()
        throws Exception
    {
        // Forwards to the factory with this proxy's connector name; any exception from it
        // propagates to the caller.
        _factory.destroyRemoteMBeanServer(_connector);
    }

    /**
     * Log the failure of a remote call and wrap it.
     */
    private ManageRuntimeException fail(RuntimeException e)
    {
        // The error entry gives only the message. The stack trace goes to the debug level, so it
        // appears only where debug output is enabled.
        _log.error(s_loc.get("rmi-error"));
        _log.debug(s_loc.get("rmi-error"), e);
        // Returned rather than thrown, so callers write throw fail(e), which lets the compiler see
        // that each catch block ends the method.
        return new ManageRuntimeException(s_loc.get("rmi-error"), e);
    }

    public ObjectInstance createMBean(String className, ObjectName name)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException
    {
        // Only RuntimeException is caught, so the declared JMX exceptions reach the caller
        // unchanged; the other forwarding methods follow the same pattern.
        try
        {
            return _server.createMBean(className, name);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Same as the two-argument form, except that the remote MBean named loaderName loads the
     * class.
     */
    public ObjectInstance createMBean(String className, ObjectName name,
        ObjectName loaderName)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException, InstanceNotFoundException
    {
        try
        {
            return _server.createMBean(className, name, loaderName);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Constructor arguments and their type names go over together; signature has to match params
     * entry by entry.
     */
    public ObjectInstance createMBean(String className, ObjectName name,
        Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException
    {
        try
        {
            return _server.createMBean(className, name, params, signature);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Combines a named class loader with constructor arguments.
     */
    public ObjectInstance createMBean(String className, ObjectName name,
        ObjectName loaderName, Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
        MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException, InstanceNotFoundException
    {
        try
        {
            return _server.createMBean(className, name, loaderName, params,
                signature);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * A registration the server refuses arrives as one of the declared checked exceptions, not
     * through fail.
     */
    public ObjectInstance registerMBean(Object object, ObjectName name)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
        NotCompliantMBeanException
    {
        try
        {
            return _server.registerMBean(object, name);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * A name the server does not know arrives as InstanceNotFoundException, unwrapped.
     */
    public void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException
    {
        try
        {
            _server.unregisterMBean(name);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Gives the class name the server holds for the registered MBean.
     */
    public ObjectInstance getObjectInstance(ObjectName name)
        throws InstanceNotFoundException
    {
        try
        {
            return _server.getObjectInstance(name);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * getDomains passes null for both the name and the query, so that every MBean matches.
     */
    public Set queryMBeans(ObjectName name, QueryExp query)
    {
        try
        {
            return _server.queryMBeans(name, query);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Returns ObjectNames only, without the class names that queryMBeans includes.
     */
    public Set queryNames(ObjectName name, QueryExp query)
    {
        try
        {
            return _server.queryNames(name, query);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Asks the server on each call; nothing is cached here.
     */
    public boolean isRegistered(ObjectName name)
    {
        try
        {
            return _server.isRegistered(name);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public Integer getMBeanCount()
    {
        try
        {
            return _server.getMBeanCount();
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Each attribute read or write is one remote call; errors of the MBean itself come back as the
     * declared checked exceptions.
     */
    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException,
        InstanceNotFoundException, ReflectionException
    {
        try
        {
            return _server.getAttribute(name, attribute);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Several names go over in one remote call, and one AttributeList comes back.
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException
    {
        try
        {
            return _server.getAttributes(name, attributes);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Takes one name-value Attribute; setAttributes below sends several in one call.
     */
    public void setAttribute(ObjectName name, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException, ReflectionException
    {
        try
        {
            _server.setAttribute(name, attribute);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Sends the whole list in one remote call and returns the server's AttributeList as it comes
     * back.
     */
    public AttributeList setAttributes(ObjectName name,
        AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException
    {
        try
        {
            return _server.setAttributes(name, attributes);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Runs a named operation on the remote MBean; params and signature go over as given, paired by
     * position.
     */
    public Object invoke(ObjectName name, String operationName,
        Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        try
        {
            return _server.invoke(name, operationName, params, signature);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Also forwarded, unlike getDomains below.
     */
    public String getDefaultDomain()
    {
        try
        {
            return _server.getDefaultDomain();
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * The connection has no call for the domains: they are taken from the
     * names of all MBeans.
     */
    public String[] getDomains()
    {
        // A TreeSet drops repeats and sorts: names a:type=x, b:type=y and a:type=z give {a, b}.
        // With no MBeans the result is an empty array.
        Set domains = new TreeSet();
        // Calls this class's queryNames, so a connection failure here is logged and wrapped like
        // any other call.
        for (Iterator itr = queryNames(null, null).iterator(); itr.hasNext();)
            domains.add(((ObjectName) itr.next()).getDomain());
        return (String[]) domains.toArray(new String[domains.size()]);
    }

    /**
     * There are two add forms: this one takes a listener object, and the next one takes the
     * ObjectName of a listener MBean. Both are forwarded as given.
     */
    public void addNotificationListener(ObjectName name,
        NotificationListener listener, NotificationFilter filter,
        Object handback)
        throws InstanceNotFoundException
    {
        try
        {
            _server.addNotificationListener(name, listener, filter, handback);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public void addNotificationListener(ObjectName name, ObjectName listener,
        NotificationFilter filter, Object handback)
        throws InstanceNotFoundException
    {
        try
        {
            _server.addNotificationListener(name, listener, filter, handback);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * The four removal forms mirror the two add forms, each with and without the filter and
     * handback; each one is a single forwarded call.
     */
    public void removeNotificationListener(ObjectName name,
        ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        try
        {
            _server.removeNotificationListener(name, listener);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public void removeNotificationListener(ObjectName name,
        ObjectName listener, NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        try
        {
            _server.removeNotificationListener(name, listener, filter,
                handback);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public void removeNotificationListener(ObjectName name,
        NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        try
        {
            _server.removeNotificationListener(name, listener);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public void removeNotificationListener(ObjectName name,
        NotificationListener listener, NotificationFilter filter,
        Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        try
        {
            _server.removeNotificationListener(name, listener, filter,
                handback);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Describes the MBean's attributes, operations and notifications as the remote server reports
     * them.
     */
    public MBeanInfo getMBeanInfo(ObjectName name)
        throws InstanceNotFoundException, IntrospectionException,
        ReflectionException
    {
        try
        {
            return _server.getMBeanInfo(name);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Checked on the remote server against the class name given.
     */
    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException
    {
        try
        {
            return _server.isInstanceOf(name, className);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * The four instantiate forms ask the remote server to create an object without registering it,
     * and return whatever the connector hands back.
     */
    public Object instantiate(String className)
        throws ReflectionException, MBeanException
    {
        try
        {
            return _server.instantiate(className);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public Object instantiate(String className, ObjectName loaderName)
        throws ReflectionException, MBeanException, InstanceNotFoundException
    {
        try
        {
            return _server.instantiate(className, loaderName);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public Object instantiate(String className, Object[] params,
        String[] signature)
        throws ReflectionException, MBeanException
    {
        try
        {
            return _server.instantiate(className, params, signature);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    public Object instantiate(String className, ObjectName loaderName,
        Object[] params, String[] signature)
        throws ReflectionException, MBeanException, InstanceNotFoundException
    {
        try
        {
            return _server.instantiate(className, loaderName, params,
                signature);
        }
        catch (RuntimeException e)
        {
            throw fail(e);
        }
    }

    /**
     * Thrown before any remote call, so this failure is not logged; the same holds for the next
     * two methods.
     */
    public ClassLoader getClassLoaderFor(ObjectName mbeanName)
    {
        throw new ManageRuntimeException("Unsupported operation");
    }

    public ClassLoader getClassLoader(ObjectName loaderName)
    {
        throw new ManageRuntimeException("Unsupported operation");
    }

    public ClassLoaderRepository getClassLoaderRepository()
    {
        throw new ManageRuntimeException("Unsupported operation");
    }
}
