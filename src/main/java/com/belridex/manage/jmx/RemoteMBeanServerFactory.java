package com.belridex.manage.jmx;

import com.belridex.log.Log;

import java.util.Iterator;

import javax.management.MBeanServer;

/**
 * Makes {@link MBeanServer}s that stand for MBean servers in remote
 * processes, found through the naming service of a host.
 */
public interface RemoteMBeanServerFactory
{
    /**
     * The connectors that the naming service on the given host and port
     * lists.
     */
    public Iterator getConnectors(String host, int port)
        throws Exception;

    /**
     * A server for the first connector on the given host, or null if there
     * is none.
     */
    public MBeanServer createDefaultRemoteMBeanServer(String host, int port,
        Log log)
        throws Exception;

    /**
     * A server for the connector of the given name among the given
     * connectors, or null if none has that name.
     */
    public MBeanServer createRemoteMBeanServer(String connectorName,
        Iterator connectors, Log log)
        throws Exception;

    /**
     * A server for the connector of the given JNDI name on the given host,
     * or null if there is none.
     */
    public MBeanServer createRemoteMBeanServer(String connectorJndiName,
        String host, int port, Log log)
        throws Exception;
}
