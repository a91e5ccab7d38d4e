package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.log.LogFactory;

import javax.management.MBeanServer;

/**
 * Registers the product's MBeans with an MBean server.
 */
public class MBeanHelper
{
    /**
     * Register every MBean the given provider supplies.
     */
    public static void register(MBeanProvider provider, MBeanServer server,
        LogFactory logFactory, Configuration conf)
    {
        throw new UnsupportedOperationException("#13");
    }

    /**
     * Register the given MBean under the given name; nothing is done when
     * the server is null.
     */
    public static void register(Object mbean, String name, String extra,
        MBeanServer server, LogFactory logFactory, Configuration conf)
    {
        throw new UnsupportedOperationException("#13");
    }
}
