package com.belridex.conf;

/**
 * A plug-in: a class name plus bean properties, written as
 * <code>alias-or-class(key=val, key=val)</code>. Aliases apply to the class
 * name; an alias whose value is null gives no class.
 */
public class PluginValue
    extends Value {

    private String _className = null;
    private String _props = null;

    public PluginValue(String prop) {
        super(prop);
    }

    /**
     * The plug-in class name, or null for none.
     */
    public String getClassName() {
        return _className;
    }

    /**
     * The plug-in class name, or null for none.
     */
    public void setClassName(String className) {
        _className = className;
    }

    /**
     * The bean properties, <code>key=val, key=val</code>, or null.
     */
    public String getProperties() {
        return _props;
    }

    /**
     * The bean properties, <code>key=val, key=val</code>, or null.
     */
    public void setProperties(String props) {
        _props = props;
    }

    public String getString() {
        // A null class with properties gives "(props)".
        return Configurations.getPlugin(alias(_className), _props);
    }

    public void setString(String val) {
        // Only the class name is unaliased. An alias mapped to null clears the class but keeps the
        // properties.
        _className = unalias(Configurations.getClassName(val));
        _props = Configurations.getProperties(val);
    }

    /**
     * A new, configured instance of the plug-in class, or null when there
     * is no class. The given type supplies the class loader only; the
     * instance is not checked against it.
     */
    public Object instantiate(Class type, Configuration conf) {
        if (_className == null)
            return null;
        // A type from the bootstrap loader has no loader, so the context loader is used.
        return Configurations.createInstance(_className, conf, _props,
            type.getClassLoader());
    }
}
