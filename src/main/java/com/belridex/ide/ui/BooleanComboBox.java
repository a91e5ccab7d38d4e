package com.belridex.ide.ui;

import javax.swing.JComboBox;

public class BooleanComboBox extends JComboBox
{
    public BooleanComboBox(String value)
    {
        // Only the exact, case-sensitive string "true" selects TRUE; null or any other text gives
        // false.
        this(Boolean.TRUE.toString().equals(value));
    }

    public BooleanComboBox(boolean value)
    {
        // The items are Boolean objects, so getValue can cast the selection directly.
        super.addItem(Boolean.TRUE);
        super.addItem(Boolean.FALSE);
        setValue(value);
    }

    /**
     * Set the value of this boolean combo box
     */
    public void setValue(boolean value)
    {
        if (value)
            setSelectedItem(Boolean.TRUE);
        else
            setSelectedItem(Boolean.FALSE);
    }

    /**
     * Get the value of this boolean combo box
     */
    public boolean getValue()
    {
        return ((Boolean)getSelectedItem()).booleanValue();
    }
}
