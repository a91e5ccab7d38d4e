package com.belridex.conf;

import com.belridex.log.Log;
import com.belridex.log.LogFactory;
import com.belridex.log.LogFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import serp.util.Localizer;

/**
 * Base configuration: keeps the {@link Value}s that subclasses register
 * under their property names. Subclasses register their values in their
 * constructor, passing false here, and call {@link #loadDefaults} last.
 */
public abstract class ConfigurationImpl
    implements Configuration {

    private static final Localizer _loc = Localizer.forPackage
        (ConfigurationImpl.class);

    /**
     * The log factory, created on first use by {@link #getLogFactory}.
     */
    protected LogFactory logFactory = null;

    /**
     * Linked, so defaults are applied and properties are written in registration order.
     * Registering a property name again replaces the earlier value but keeps its place in that
     * order.
     */
    private final Map _values = new LinkedHashMap();
    private boolean _frozen = false;

    /**
     * Constructor.
     *
     * @param loadDefaults whether to call {@link #loadDefaults} now
     */
    public ConfigurationImpl(boolean loadDefaults) {
        // Subclasses pass false because this runs before their constructor has registered any
        // value, so loading here would find nothing to set.
        if (loadDefaults)
            loadDefaults();
    }

    /**
     * The product name, which names the <code>&lt;name&gt;.properties</code>
     * resource read by {@link #loadDefaults}; null, the default, for none.
     */
    protected String getProductName() {
        return null;
    }

    /**
     * Set every value that has default text to it. Then the
     * <code>&lt;product&gt;.properties</code> resource, if there is one on
     * the class path, and the system properties named like registered
     * values (which win over the resource) override those defaults.
     */
    protected void loadDefaults() {
        // Defaults count as changes, so a frozen configuration refuses them too.
        assertNotFrozen();
        Value val;
        // Defaults go through setString, so a default may be an alias. A value with no default
        // keeps what it holds.
        for (Iterator itr = _values.values().iterator(); itr.hasNext();) {
            val = (Value) itr.next();
            if (val.getDefault() != null)
                val.setString(val.getDefault());
        }

        Properties props = new Properties();
        String product = getProductName();
        if (product != null) {
            String rsrc = product + ".properties";
            // The thread's context loader is preferred; this class's loader is used when the
            // thread has none.
            ClassLoader loader = Thread.currentThread()
                .getContextClassLoader();
            if (loader == null)
                loader = getClass().getClassLoader();
            // A missing resource is not an error; the defaults then stand unless system properties
            // override them.
            InputStream in = loader.getResourceAsStream(rsrc);
            if (in != null) {
                try {
                    props.load(in);
                    in.close();
                } catch (IOException ioe) {
                    throw getConfigurationException(_loc.get("bad-defaults",
                        rsrc), ioe);
                }
            }
        }
        String sys;
        // Only the names of registered values are looked up. A system property replaces the
        // resource entry under the same key, which is why it wins.
        for (Iterator itr = _values.keySet().iterator(); itr.hasNext();) {
            String key = (String) itr.next();
            sys = System.getProperty(key);
            if (sys != null)
                props.setProperty(key, sys);
        }
        // Keys from the resource that name no registered value go through the same
        // invalid-property check as any other map.
        fromProperties(props);
    }

    protected StringValue addString(String property) {
        return (StringValue) add(new StringValue(property));
    }

    protected IntValue addInt(String property) {
        return (IntValue) add(new IntValue(property));
    }

    protected BooleanValue addBoolean(String property) {
        return (BooleanValue) add(new BooleanValue(property));
    }

    protected StringListValue addStringList(String property) {
        return (StringListValue) add(new StringListValue(property));
    }

    protected PluginValue addPlugin(String property) {
        return (PluginValue) add(new PluginValue(property));
    }

    protected PluginListValue addPluginList(String property) {
        return (PluginListValue) add(new PluginListValue(property));
    }

    private Value add(Value val) {
        _values.put(val.getProperty(), val);
        return val;
    }

    public Value getValue(String property) {
        return (Value) _values.get(property);
    }

    /**
     * Whether the configuration refuses changes.
     */
    public boolean isFrozen() {
        return _frozen;
    }

    /**
     * Whether the configuration refuses changes.
     */
    public void setFrozen(boolean frozen) {
        _frozen = frozen;
    }

    /**
     * Throws the {@link #getConfigurationException} while frozen.
     */
    protected void assertNotFrozen() {
        if (_frozen)
            throw getConfigurationException(_loc.get("frozen"), null);
    }

    /**
     * Set each registered value named by a key of the map from the string
     * form of the map's value. A key that names no value is warned about
     * only if {@link #isInvalidProperty} says it is invalid.
     */
    public void fromProperties(Map map) {
        assertNotFrozen();
        // warn only once every value is set, so that a log plug-in named in
        // the same map is in place before the first log is made
        List invalid = new ArrayList();
        Map.Entry entry;
        String key;
        Value val;
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            // Keys need not be strings; a null key becomes "null".
            key = String.valueOf(entry.getKey());
            val = getValue(key);
            // A null map value is passed on as null, so each value type decides what null means.
            if (val != null)
                val.setString((entry.getValue() == null) ? null
                    : entry.getValue().toString());
            else if (isInvalidProperty(key))
                invalid.add(key);
        }
        for (int i = 0; i < invalid.size(); i++)
            getConfigurationLog().warn(_loc.get("invalid-property",
                invalid.get(i)));
    }

    public Properties toProperties() {
        Properties props = new Properties();
        Value val;
        String str;
        for (Iterator itr = _values.values().iterator(); itr.hasNext();) {
            val = (Value) itr.next();
            str = val.getString();
            // A value with no text form is left out, so reading the result back leaves that value
            // untouched.
            if (str != null)
                props.setProperty(val.getProperty(), str);
        }
        return props;
    }

    /**
     * Whether a key that names no registered value is a mistake worth a
     * warning. By default, a key under the product name is.
     */
    protected boolean isInvalidProperty(String propName) {
        // With product name "x", the unknown key "x.Foo" is warned about while "y.Foo" is passed
        // over silently.
        return getProductName() != null
            && propName.startsWith(getProductName() + ".");
    }

    /**
     * The log for configuration warnings.
     */
    public Log getConfigurationLog() {
        return getLog("com.belridex.conf");
    }

    /**
     * The exception for a configuration problem; callers throw the result.
     * Subclasses may throw it themselves.
     */
    public RuntimeException getConfigurationException(String msg,
        Throwable cause) {
        return new RuntimeException(msg, cause);
    }

    public Log getLog(String channel) {
        return getLogFactory().getLog(channel);
    }

    /**
     * A {@link LogFactoryImpl}, created on first use.
     */
    public LogFactory getLogFactory() {
        // Locked so two threads on a first call cannot each create a factory.
        synchronized (this) {
            if (logFactory == null)
                logFactory = new LogFactoryImpl();
        }
        return logFactory;
    }

    /**
     * Releases the log factory.
     */
    public void close() {
        if (logFactory != null)
            logFactory.release();
        // Cleared so that a later getLog creates a fresh factory.
        logFactory = null;
    }
}
