/*
 * Exposes the log factory's readable and writable bean properties as JMX attributes. getMBeans
 * introspects the factory's class, keeps each property that has both a getter and a setter, stores
 * the factory and those descriptors, and returns this instance under "Log". Attribute reads and
 * writes find a descriptor by its capitalized name and invoke its accessor on the factory through
 * call, which turns reflection failures into JMX exceptions. getMBeans must run first: until then
 * no property is known, so every attribute lookup fails.
 */
package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.log.LogFactory;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import serp.util.Localizer;

/**
 * The MBean <code>Log</code>: the settings of the configuration's log
 * factory, i.e. its bean properties that can be both read and written
 * (e.g. the default level), as live read-write attributes.
 */
public class LogMBean
    implements MBeanProvider, DynamicMBean
{
    private static final Localizer s_loc = Localizer.forPackage
        (LogMBean.class);

    /**
     * Set by getMBeans; it is the target of every reflective call.
     */
    private LogFactory _factory = null;
    /**
     * Stays empty until getMBeans runs, so find throws AttributeNotFoundException for any name
     * before then.
     */
    private PropertyDescriptor[] _props = new PropertyDescriptor[0];

    public Map getMBeans(LogFactory logFactory, Configuration conf)
    {
        _factory = logFactory;
        List props = new ArrayList();
        try
        {
            // The Introspector also reports the read-only "class" property from getClass; the
            // setter check below drops it, so only settings that can be changed remain.
            PropertyDescriptor[] all = Introspector.getBeanInfo
                (logFactory.getClass()).getPropertyDescriptors();
            for (int i = 0; i < all.length; i++)
                if (all[i].getReadMethod() != null
                    && all[i].getWriteMethod() != null)
                    props.add(all[i]);
        }
        catch (IntrospectionException ie)
        {
            // MBeanHelper.register catches this RuntimeException and logs it, so introspection
            // failure skips registration instead of aborting it.
            throw new IllegalStateException(ie.toString());
        }
        _props = (PropertyDescriptor[]) props.toArray
            (new PropertyDescriptor[props.size()]);
        // Returns this same object, so calling getMBeans again with another factory rebinds the
        // registered MBean to it.
        return Collections.singletonMap("Log", this);
    }

    /**
     * The property of the given attribute name.
     */
    private PropertyDescriptor find(String attribute)
        throws AttributeNotFoundException
    {
        // Matching is case-sensitive against the capitalized name: property "defaultLevel" is
        // found as "DefaultLevel" but not as "defaultLevel".
        for (int i = 0; i < _props.length; i++)
            if (toAttribute(_props[i]).equals(attribute))
                return _props[i];
        throw new AttributeNotFoundException(attribute);
    }

    /**
     * The attribute name of a property: its name capitalized.
     */
    private static String toAttribute(PropertyDescriptor prop)
    {
        return Character.toUpperCase(prop.getName().charAt(0))
            + prop.getName().substring(1);
    }

    /**
     * Call the given method on the log factory.
     */
    private Object call(Method method, Object[] args)
        throws MBeanException, ReflectionException
    {
        try
        {
            // An IllegalArgumentException from a mismatched argument is not caught here, so it
            // reaches the caller; setAttribute depends on that.
            return method.invoke(_factory, args);
        }
        catch (InvocationTargetException ite)
        {
            // The wrapped exception is kept when it is an Exception; an Error is not, so the
            // InvocationTargetException itself is wrapped instead.
            Throwable t = ite.getTargetException();
            throw new MBeanException((t instanceof Exception)
                ? (Exception) t : ite);
        }
        catch (IllegalAccessException iae)
        {
            throw new ReflectionException(iae);
        }
    }

    public Object getAttribute(String attribute)
        throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Getters take no arguments, hence the empty array.
        return call(find(attribute).getReadMethod(), new Object[0]);
    }

    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException,
        MBeanException, ReflectionException
    {
        Method setter = find(attribute.getName()).getWriteMethod();
        try
        {
            call(setter, new Object[]{ attribute.getValue() });
        }
        catch (IllegalArgumentException iae)
        {
            // This comes from Method.invoke rejecting the value, e.g. a String for an int setter
            // or null for a primitive parameter; an exception thrown by the setter itself arrives
            // as an MBeanException instead.
            throw new InvalidAttributeValueException(iae.toString());
        }
    }

    public AttributeList getAttributes(String[] attributes)
    {
        return MBeanHelper.getAttributes(this, attributes);
    }

    public AttributeList setAttributes(AttributeList attributes)
    {
        // Holds only the attributes that were applied; an attribute that fails is silently left
        // out, so callers compare this list with their request to detect failures.
        AttributeList set = new AttributeList();
        for (int i = 0; i < attributes.size(); i++)
        {
            Attribute attr = (Attribute) attributes.get(i);
            try
            {
                setAttribute(attr);
                set.add(attr);
            }
            catch (Exception e)
            {
            }
        }
        return set;
    }

    /**
     * There are no operations.
     */
    public Object invoke(String actionName, Object[] params,
        String[] signature)
        throws ReflectionException
    {
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    public MBeanInfo getMBeanInfo()
    {
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[_props.length];
        // Every attribute is declared readable and writable, matching the getter-and-setter filter
        // in getMBeans, and not as an "is" getter.
        for (int i = 0; i < _props.length; i++)
            attrs[i] = new MBeanAttributeInfo(toAttribute(_props[i]),
                _props[i].getPropertyType().getName(),
                _props[i].getShortDescription(), true, true, false);
        return new MBeanInfo(getClass().getName(), s_loc.get("log-desc"),
            attrs, new MBeanConstructorInfo[0], new MBeanOperationInfo[0],
            new MBeanNotificationInfo[0]);
    }
}
