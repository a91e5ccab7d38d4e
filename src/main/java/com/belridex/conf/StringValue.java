/*
 * Holds one string setting, mapping aliases to stored text on write and back on read.
 */
package com.belridex.conf;

/**
 * A string configuration value.
 */
public class StringValue
    extends Value {

    private String _value = null;

    public StringValue(String prop) {
        super(prop);
    }

    public String getString() {
        return alias(_value);
    }

    public void setString(String val) {
        // Null input stays null.
        _value = unalias(val);
    }
}
