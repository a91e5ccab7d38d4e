package com.belridex.ide.ui;

import com.belridex.ide.util.SLabel;

import javax.swing.JComboBox;

/**
 * Simple class to display a non-editable box containing a value and its text
 * description. For example,
 * '<code>true</code>' may be the value, and '<code>True</code>'
 * may be its description. Access either the code or the label of the
 * selected item.
 *
 */
public class ComboValueBox extends JComboBox {

    /**
     * Construct with an array of value-description data.
     */
    public ComboValueBox(Object[][] valuesAndLabels, Object selectedValue) {
        Combo[] values = new Combo [valuesAndLabels.length];
        for (int i = 0; i < valuesAndLabels.length; i++)
            values[i] = new Combo(valuesAndLabels [i] [0], valuesAndLabels [i]
                [1]);
        init(values, selectedValue);
    }

    /**
     * Construct with a list of {@link SLabel} instances.
     */
    public ComboValueBox(SLabel[] labels, Object selectedValue) {
        Combo[] values = new Combo [labels.length];
        // Each SLabel's label becomes the code and its desc becomes the shown text.
        for (int i = 0; i < labels.length; i++)
            values[i] = new Combo(labels [i].getLabel(),
                labels [i].getDesc());
        init(values, selectedValue);
    }

    private void init(Combo[] values, Object selectedValue) {
        // An empty list is rejected because getCode and getLabel cast the selected item and would
        // fail with nothing selected.
        if (values.length == 0)
            throw new IllegalStateException("no values");

        for (int i = 0; i < values.length; i++)
            addItem(values [i]);

        if (selectedValue != null)
            setSelectedCode(selectedValue);
    }

    /**
     * Set the selected label.
     */
    public void setSelectedLabel(Object label) {
		boolean found = false;
        for (int i = 0; i < getItemCount() && !found; i++) {
            Combo c = (Combo) getItemAt(i);
            if (c.label.equals(label)) {
                setSelectedItem(c);
                found = true;
            }
        }
    }

	/**
	 * Set the selected code.
	 */
	public void setSelectedCode(Object code) {
		// Selects the first item whose code equals the argument; if nothing matches, the selection
		// stays as it is.
		boolean found = false;
        for (int i = 0; i < getItemCount() && !found; i++) {
			Combo c = (Combo) getItemAt(i);
			if (c.code.equals(code)) {
				setSelectedItem(c);
				found = true;
			}
		}
	}

    /**
     * Get the code of the selected item.
     */
    public Object getCode() {
        // This throws NullPointerException if nothing is selected.
        return ((Combo) getSelectedItem()).code;
    }

    /**
     * Get the label of the selected item.
     */
    public Object getLabel() {
        return ((Combo) getSelectedItem()).label;
    }

    private class Combo {
        Object code;
        Object label;

        Combo(Object code, Object label) {
			// Both parts are required because equals and toString dereference them.
			if (code == null || label == null)
				throw new IllegalArgumentException("code/label == null");
            this.code = code;
            this.label = label;
        }

        /**
         * Equality uses the code alone, and a Combo also equals a bare code. This is how the combo
         * model matches a raw value against these items.
         */
        public boolean equals(Object other) {
            if (other instanceof Combo)
                return code.equals(((Combo) other).code);
			return code.equals(other);
        }

        public String toString() {
            return label.toString();
        }
    }

}
