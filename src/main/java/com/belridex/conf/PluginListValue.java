package com.belridex.conf;

import java.lang.reflect.Array;

/**
 * A list of plug-ins, written as <code>a(p=1), b</code>. The class names and
 * properties are parallel arrays; an entry whose alias has a null value
 * keeps a null class name.
 */
public class PluginListValue
    extends Value {

    private static final String[] EMPTY = new String[0];

    /**
     * Both arrays always have the same length, since setString builds them from the same entries.
     */
    private String[] _names = EMPTY;
    private String[] _props = EMPTY;

    public PluginListValue(String prop) {
        super(prop);
    }

    /**
     * The class name of each entry; entries may be null.
     */
    public String[] getClassNames() {
        return _names;
    }

    /**
     * The properties of each entry, parallel to {@link #getClassNames};
     * entries may be null.
     */
    public String[] getProperties() {
        return _props;
    }

    public String getString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < _names.length; i++) {
            // Only class names are aliased. An entry with no class and no properties is skipped,
            // so the text can list fewer entries than the arrays hold.
            String plugin = Configurations.getPlugin(alias(_names[i]),
                _props[i]);
            if (plugin == null)
                continue;
            if (buf.length() > 0)
                buf.append(", ");
            buf.append(plugin);
        }
        return (buf.length() == 0) ? null : buf.toString();
    }

    public void setString(String val) {
        // Commas inside parentheses do not split, so "a(x=1, y=2), b" gives two entries.
        String[] plugins = Configurations.split(val);
        String[] names = new String[plugins.length];
        String[] props = new String[plugins.length];
        for (int i = 0; i < plugins.length; i++) {
            names[i] = unalias(Configurations.getClassName(plugins[i]));
            props[i] = Configurations.getProperties(plugins[i]);
        }
        _names = names;
        _props = props;
    }

    /**
     * Same as {@link #instantiate(Class, Configuration, boolean)} with
     * failures fatal.
     */
    public Object[] instantiate(Class type, Configuration conf) {
        return instantiate(type, conf, true);
    }

    /**
     * An array of the given component type with one configured instance per
     * entry, null where the entry has no class. When not fatal, an entry
     * that fails is logged and left null.
     */
    public Object[] instantiate(Class type, Configuration conf,
        boolean fatal) {
        // Built with the given component type, so the result can be cast to that array type. An
        // instance of another type throws ArrayStoreException, which is handled below like any
        // other failure.
        Object[] objs = (Object[]) Array.newInstance(type, _names.length);
        for (int i = 0; i < objs.length; i++) {
            if (_names[i] == null)
                continue;
            try {
                objs[i] = Configurations.createInstance(_names[i], conf,
                    _props[i], type.getClassLoader());
            } catch (RuntimeException re) {
                if (fatal)
                    throw re;
                // When the configuration is not a ConfigurationImpl, a non-fatal failure leaves
                // only the null entry behind.
                if (conf instanceof ConfigurationImpl)
                    ((ConfigurationImpl) conf).getConfigurationLog().warn
                        (re.getMessage(), re);
            }
        }
        return objs;
    }
}
