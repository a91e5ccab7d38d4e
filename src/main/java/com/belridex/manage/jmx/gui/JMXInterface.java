package com.belridex.manage.jmx.gui;

import javax.management.MBeanServer;

/**
 * A management console over an MBean server; run on its own thread.
 */
public interface JMXInterface
    extends Runnable
{
    /**
     * Set the MBean server to manage.
     */
    public void setMBeanServer(MBeanServer server);
}
