package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.log.LogFactory;
import com.belridex.manage.LogManagement;

import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import serp.util.Localizer;

/**
 * Registers the product's MBeans with an MBean server. Every MBean gets an
 * object name in the domain {@link #DOMAIN} with the key properties
 * <code>name</code> and <code>conf</code>, the latter telling apart the
 * MBeans of several configurations on one server. Failures are logged on
 * the management channel, never thrown.
 */
public class MBeanHelper
{
    /**
     * The domain of all the product's MBeans.
     */
    public static final String DOMAIN = "com.belridex";

    private static final Localizer s_loc = Localizer.forPackage
        (MBeanHelper.class);

    /**
     * Register every MBean the given provider supplies.
     */
    public static void register(MBeanProvider provider, MBeanServer server,
        LogFactory logFactory, Configuration conf)
    {
        Map mbeans;
        try
        {
            // Any runtime failure of the provider is logged and ends the call, so none of its
            // MBeans get registered.
            mbeans = provider.getMBeans(logFactory, conf);
        }
        catch (RuntimeException re)
        {
            logFactory.getLog(LogManagement.LOG_MANAGEMENT).warn(s_loc.get
                ("cant-get-mbeans", provider.getClass().getName()), re);
            return;
        }
        Map.Entry entry;
        // Keys must be Strings, since the cast here sits outside any catch.
        for (Iterator itr = mbeans.entrySet().iterator(); itr.hasNext();)
        {
            entry = (Map.Entry) itr.next();
            register(entry.getValue(), (String) entry.getKey(), null, server,
                logFactory, conf);
        }
    }

    /**
     * Register the given MBean under the given name; nothing is done when
     * the server is null.
     *
     * @param extra further key properties of the object name
     * (<code>key=value,...</code>), or null
     */
    public static void register(Object mbean, String name, String extra,
        MBeanServer server, LogFactory logFactory, Configuration conf)
    {
        // A null server turns registration off without logging.
        if (server == null)
            return;
        try
        {
            // Every failure, including a name already in use, is logged under the given name and
            // not thrown.
            server.registerMBean(mbean, getObjectName(name, extra, conf));
        }
        catch (Exception e)
        {
            logFactory.getLog(LogManagement.LOG_MANAGEMENT).warn(s_loc.get
                ("cant-register-mbean", name), e);
        }
    }

    /**
     * The object name of the MBean of the given name and configuration.
     *
     * @param extra further key properties, or null
     */
    public static ObjectName getObjectName(String name, String extra,
        Configuration conf)
        throws MalformedObjectNameException
    {
        // The configuration's identity hash in hex tells configurations apart, e.g. hash
        // 0x1b6d3586 gives "com.belridex:name=Log,conf=1b6d3586". The name and the extra
        // properties go in unquoted. A ",", "=" or ":" in them can make the ObjectName malformed.
        String str = DOMAIN + ":name=" + name + ",conf="
            + Integer.toHexString(System.identityHashCode(conf));
        if (extra != null)
            str += "," + extra;
        return new ObjectName(str);
    }

    /**
     * The values of the given attributes of the given MBean; an attribute it
     * cannot read is left out.
     */
    public static AttributeList getAttributes(DynamicMBean mbean,
        String[] attributes)
    {
        AttributeList list = new AttributeList();
        // Only JMExceptions leave an attribute out. A runtime exception from the MBean propagates.
        for (int i = 0; i < attributes.length; i++)
        {
            try
            {
                list.add(new Attribute(attributes[i],
                    mbean.getAttribute(attributes[i])));
            }
            catch (JMException je)
            {
            }
        }
        return list;
    }
}
