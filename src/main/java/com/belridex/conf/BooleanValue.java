package com.belridex.conf;

/**
 * A boolean configuration value; alias values are "true" or "false".
 */
public class BooleanValue
    extends Value {

    private boolean _value = false;

    public BooleanValue(String prop) {
        super(prop);
    }

    /**
     * The value.
     */
    public boolean get() {
        return _value;
    }

    /**
     * The value.
     */
    public void set(boolean value) {
        _value = value;
    }

    public String getString() {
        return alias(String.valueOf(_value));
    }

    /**
     * Only "true", in any case, gives true.
     */
    public void setString(String val) {
        // Aliases are resolved first; then null or any other text, such as "yes", gives false.
        _value = Boolean.valueOf(unalias(val)).booleanValue();
    }
}
