package com.belridex.conf;

/**
 * An int configuration value; alias values are decimal strings.
 */
public class IntValue
    extends Value {

    private int _value = 0;

    public IntValue(String prop) {
        super(prop);
    }

    /**
     * The value.
     */
    public int get() {
        return _value;
    }

    /**
     * The value.
     */
    public void set(int value) {
        _value = value;
    }

    public String getString() {
        return alias(String.valueOf(_value));
    }

    /**
     * Null or blank text gives 0; text that is no number throws
     * NumberFormatException.
     */
    public void setString(String val) {
        val = unalias(val);
        // "  42 " gives 42. "4.2" throws, and the old value is kept.
        _value = (val == null || val.trim().length() == 0) ? 0
            : Integer.parseInt(val.trim());
    }
}
