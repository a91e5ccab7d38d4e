package com.belridex.conf;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Static helpers for plug-in strings of the form
 * <code>class(key=val, key=val)</code>, instances and resources.
 */
public class Configurations {

    private static final Localizer _loc = Localizer.forPackage
        (Configurations.class);

    /**
     * Bean property types that plug-in properties can set, in order of
     * preference when a setter is overloaded.
     */
    private static final List _types = Arrays.asList(new Class[]{
        String.class, int.class, Integer.class, long.class, Long.class,
        boolean.class, Boolean.class, double.class, Double.class,
    });

    /**
     * The class part of a plug-in string, or null if it is blank.
     */
    public static String getClassName(String plugin) {
        if (plugin == null)
            return null;
        // "a(b=1)" gives "a"; "(b=1)" gives null, as does a blank string.
        int idx = plugin.indexOf('(');
        String cls = (idx == -1) ? plugin.trim()
            : plugin.substring(0, idx).trim();
        return (cls.length() == 0) ? null : cls;
    }

    /**
     * The text between the outer parentheses of a plug-in string, or null
     * if it is missing or blank.
     */
    public static String getProperties(String plugin) {
        if (plugin == null)
            return null;
        int start = plugin.indexOf('(');
        if (start == -1)
            return null;
        // The last ')' is used, so nested plug-ins stay whole: "a(b=c(d=1))" gives "b=c(d=1)".
        // With no closing ')', the rest is taken: "a(b=1" gives "b=1".
        int end = plugin.lastIndexOf(')');
        String props = (end < start) ? plugin.substring(start + 1)
            : plugin.substring(start + 1, end);
        props = props.trim();
        return (props.length() == 0) ? null : props;
    }

    /**
     * Join a class name and properties into a plug-in string; null when
     * both are empty.
     */
    static String getPlugin(String cls, String props) {
        if (props == null || props.length() == 0)
            return cls;
        // A null class with properties gives "(props)", which getClassName reads back as null.
        return ((cls == null) ? "" : cls) + "(" + props + ")";
    }

    /**
     * Split at the commas that are not inside parentheses; entries are
     * trimmed and blank ones dropped.
     */
    static String[] split(String str) {
        List list = new ArrayList();
        if (str != null) {
            int depth = 0;
            int start = 0;
            // The loop runs one past the end and treats that position as a comma, so the last
            // entry is emitted. That final split happens even inside an unclosed '('.
            for (int i = 0; i <= str.length(); i++) {
                char c = (i == str.length()) ? ',' : str.charAt(i);
                if (c == '(')
                    depth++;
                else if (c == ')')
                    depth--;
                else if (c == ',' && (depth <= 0 || i == str.length())) {
                    String s = str.substring(start, i).trim();
                    if (s.length() > 0)
                        list.add(s);
                    start = i + 1;
                }
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Parse <code>key=val, key=val</code> into options; never null. A value
     * keeps any parenthesised commas it holds.
     */
    public static Options parseProperties(String props) {
        Options opts = new Options();
        String[] entries = split(props);
        for (int i = 0; i < entries.length; i++) {
            // Only the first '=' splits: "a=b=c" gives key "a" and value "b=c". An entry with no
            // '=' gets an empty value.
            int idx = entries[i].indexOf('=');
            if (idx == -1)
                opts.setProperty(entries[i], "");
            else
                opts.setProperty(entries[i].substring(0, idx).trim(),
                    entries[i].substring(idx + 1).trim());
        }
        return opts;
    }

    /**
     * A new instance of the named class, configured by
     * {@link #configureInstance}; null for a null class name. The loader
     * defaults to the thread's context loader.
     */
    public static Object createInstance(String cls, Configuration conf,
        String props, ClassLoader loader) {
        if (cls == null)
            return null;
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        Object obj;
        try {
            // The class must have a public no-argument constructor. The class is initialised while
            // it loads.
            obj = Class.forName(cls, true, loader).getConstructor
                (new Class[0]).newInstance(new Object[0]);
        } catch (InvocationTargetException ite) {
            throw configurationException(conf, _loc.get("obj-create", cls),
                ite.getTargetException());
        } catch (Exception e) {
            throw configurationException(conf, _loc.get("obj-create", cls),
                e);
        } catch (LinkageError le) {
            throw configurationException(conf, _loc.get("obj-create", cls),
                le);
        }
        configureInstance(obj, conf, props);
        return obj;
    }

    /**
     * Set the bean properties given as <code>key=val, key=val</code> on the
     * object. When the object is {@link Configurable} and there is a
     * configuration, the calls go setConfiguration, startConfiguration,
     * property setters, endConfiguration.
     */
    public static void configureInstance(Object obj, Configuration conf,
        String props) {
        if (obj == null)
            return;
        // Without a configuration, a Configurable gets its setters called but none of the
        // lifecycle calls.
        Configurable configurable = (conf != null
            && obj instanceof Configurable) ? (Configurable) obj : null;
        if (configurable != null) {
            configurable.setConfiguration(conf);
            configurable.startConfiguration();
        }

        Options opts = parseProperties(props);
        for (Iterator itr = opts.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            setProperty(obj, conf, (String) entry.getKey(),
                (String) entry.getValue());
        }

        // Reached only when every setter succeeded; a failing setter throws before
        // endConfiguration.
        if (configurable != null)
            configurable.endConfiguration();
    }

    /**
     * Call the public setter for the given property, converting the text to
     * its parameter type.
     */
    private static void setProperty(Object obj, Configuration conf,
        String key, String val) {
        // "maxSize" gives "setMaxSize"; only the first letter is changed.
        String name = "set" + StringUtils.capitalise(key);
        Method setter = null;
        int best = _types.size();
        // getMethods returns public methods only, inherited ones included.
        Method[] methods = obj.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().equals(name)
                || methods[i].getParameterTypes().length != 1)
                continue;
            int idx = _types.indexOf(methods[i].getParameterTypes()[0]);
            // A lower index in _types wins. A setter whose parameter type is not in _types is
            // never picked, which ends in the no-setter error.
            if (idx != -1 && idx < best) {
                setter = methods[i];
                best = idx;
            }
        }
        if (setter == null)
            throw configurationException(conf, _loc.get("no-setter", key,
                obj.getClass().getName()), null);

        Class type = setter.getParameterTypes()[0];
        try {
            Object arg;
            // Strings pass as written; other types are trimmed first. An empty value for a number
            // throws, which is reported as a bad property. Any text but "true" gives false.
            if (type == String.class)
                arg = val;
            else if (type == int.class || type == Integer.class)
                arg = Integer.valueOf(val.trim());
            else if (type == long.class || type == Long.class)
                arg = Long.valueOf(val.trim());
            else if (type == boolean.class || type == Boolean.class)
                arg = Boolean.valueOf(val.trim());
            else
                arg = Double.valueOf(val.trim());
            setter.invoke(obj, new Object[]{ arg });
        } catch (InvocationTargetException ite) {
            // invoke wraps what the setter throws; the setter's own exception becomes the cause.
            throw configurationException(conf, _loc.get("bad-property", key,
                val), ite.getTargetException());
        } catch (Exception e) {
            throw configurationException(conf, _loc.get("bad-property", key,
                val), e);
        }
    }

    /**
     * The exception for a configuration problem: the configuration's own
     * when it is a {@link ConfigurationImpl}.
     */
    private static RuntimeException configurationException
        (Configuration conf, String msg, Throwable cause) {
        // Lets a configuration supply its own exception type for plug-in failures.
        if (conf instanceof ConfigurationImpl)
            return ((ConfigurationImpl) conf).getConfigurationException(msg,
                cause);
        return new RuntimeException(msg, cause);
    }

    /**
     * The object bound to the given JNDI name; null for a null or empty
     * name.
     */
    public static Object lookup(String jndiName) {
        if (jndiName == null || jndiName.length() == 0)
            return null;
        Context ctx = null;
        try {
            ctx = new InitialContext();
            return ctx.lookup(jndiName);
        } catch (NamingException ne) {
            throw new RuntimeException(_loc.get("naming-lookup", jndiName),
                ne);
        } finally {
            // The context is closed on every path. A failure to close is ignored, so it cannot
            // hide the lookup result or the lookup's own error.
            if (ctx != null)
                try { ctx.close(); } catch (NamingException ne) {}
        }
    }

    /**
     * The file for the given name: a file resource found through the loader
     * (the context loader when null), else the name as a path. Never null
     * for a non-null name.
     */
    public static File getFile(String name, ClassLoader loader) {
        if (name == null)
            return null;
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader == null) ? null : loader.getResource(name);
        // Only a file: URL becomes a File. A resource inside a jar falls back to the name taken as
        // a path.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                // The URI route decodes escapes such as %20 in the path.
                return new File(url.toURI());
            } catch (Exception e) {
                // fall back to the plain path
            }
        }
        return new File(name);
    }
}
