package com.belridex.ide.ui;

/**
 * A number with the label it is shown by.
 */
public class NumberValue
{
    private final String _label;
    private final int _value;

    public NumberValue(String label, int value)
    {
        _label = label;
        _value = value;
    }

    public int intValue()
    {
        return _value;
    }

    /**
     * Equal to another NumberValue of the same number.
     */
    public boolean equals(Object other)
    {
        // The label is ignored. Values with the same number but different labels are equal, and
        // the hash code agrees.
        return other instanceof NumberValue
            && ((NumberValue) other)._value == _value;
    }

    public int hashCode()
    {
        return _value;
    }

    public String toString()
    {
        return _label;
    }
}
