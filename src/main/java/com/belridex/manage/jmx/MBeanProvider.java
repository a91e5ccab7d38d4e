package com.belridex.manage.jmx;

/**
 * A plug-in that supplies MBeans for {@link MBeanHelper} to register.
 */
public interface MBeanProvider
{
}
