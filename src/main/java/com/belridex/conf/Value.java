package com.belridex.conf;

/**
 * A named configuration value with a text form. Aliases are flat pairs
 * (alias, value); {@link #setString} turns an alias into its value and
 * {@link #getString} turns a value back into its alias.
 */
public abstract class Value
    implements Cloneable {

    private String _prop = null;
    private String _default = null;
    /**
     * Even indexes hold aliases and odd indexes their values: {"on", "true", "off", "false"} maps
     * "on" to "true".
     */
    private String[] _aliases = new String[0];

    /**
     * Constructor; supply the property name.
     */
    public Value(String prop) {
        _prop = prop;
    }

    /**
     * The property name.
     */
    public String getProperty() {
        return _prop;
    }

    /**
     * The property name.
     */
    public void setProperty(String prop) {
        _prop = prop;
    }

    /**
     * The alias pairs; the value of a pair may be null.
     */
    public String[] getAliases() {
        return _aliases;
    }

    /**
     * The alias pairs; the value of a pair may be null.
     */
    public void setAliases(String[] aliases) {
        _aliases = (aliases == null) ? new String[0] : aliases;
    }

    /**
     * The default text: an alias or a literal. Setting it does not change
     * the current value.
     */
    public String getDefault() {
        return _default;
    }

    /**
     * The default text: an alias or a literal. Setting it does not change
     * the current value.
     */
    public void setDefault(String def) {
        _default = def;
    }

    /**
     * The first alias whose value equals the given one, else the given value.
     */
    public String alias(String value) {
        // A trailing alias without a value is ignored. When several aliases share a value, the
        // first one wins.
        for (int i = 0; i + 1 < _aliases.length; i += 2)
            if (value == null ? _aliases[i + 1] == null
                : value.equals(_aliases[i + 1]))
                return _aliases[i];
        return value;
    }

    /**
     * The value of the given alias, else the given text.
     */
    public String unalias(String alias) {
        // Null is never an alias, though alias(null) may return one whose value is null.
        if (alias == null)
            return null;
        for (int i = 0; i + 1 < _aliases.length; i += 2)
            if (alias.equals(_aliases[i]))
                return _aliases[i + 1];
        return alias;
    }

    /**
     * The text form, aliased where an alias matches; null if there is none.
     */
    public abstract String getString();

    /**
     * Set from the text form, which may be an alias.
     */
    public abstract void setString(String val);

    public Object clone() {
        try {
            // Shallow copy: the clone shares the aliases array with the original.
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            // Cannot happen, since Value implements Cloneable.
            throw new InternalError(cnse.toString());
        }
    }
}
