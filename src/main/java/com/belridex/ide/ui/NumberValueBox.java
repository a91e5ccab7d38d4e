/*
 * Builds a combo box of NumberValue items, from an IntValue's alias pairs or a given array,
 * preselects the item matching a starting number, and reads the chosen item's number back through
 * getIntValue.
 */
package com.belridex.ide.ui;

import com.belridex.conf.IntValue;

import javax.swing.JComboBox;

/**
 * Non-editable combo box for an int value.
 */
public class NumberValueBox extends JComboBox {

    public NumberValueBox(IntValue value, int val) {
        String[] aliases = value.getAliases();
        // Aliases come in label/number pairs: {"low","1","high","5"} adds "low"→1 and "high"→5.
        for (int i = 0; i < aliases.length; i += 2)
            addItem(new NumberValue(aliases[i], Integer.parseInt
                (aliases[i + 1])));
        // Selects the item of the same number, if any.
        setSelectedItem(new NumberValue(null, val));
    }

    public NumberValueBox(NumberValue[] values, int value) {
        super(values);
        for (int i = 0; i < values.length; i++) {
            // The first matching item is selected; with no match, the model's initial selection
            // stays.
            if (value == values[i].intValue()) {
                setSelectedItem(values[i]);
                break;
            }
        }
        setEditable(false);
    }

    public int getIntValue() {
        return ((NumberValue) getSelectedItem()).intValue();
    }
}
