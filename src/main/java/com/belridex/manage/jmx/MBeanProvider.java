package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.log.LogFactory;

import java.util.Map;

/**
 * A plug-in that supplies MBeans for {@link MBeanHelper} to register.
 */
public interface MBeanProvider
{
    /**
     * The MBeans to register, keyed by the name each is registered under.
     */
    public Map getMBeans(LogFactory logFactory, Configuration conf);
}
