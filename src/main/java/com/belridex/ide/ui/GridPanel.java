package com.belridex.ide.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A panel with a grid bag layout whose plain {@link #add(Component)} uses
 * the current {@link #gbc} constraints.
 */
public class GridPanel
    extends JPanel
{
    /**
     * Constraints for the next component added; change them between adds.
     */
    public final GridBagConstraints gbc = new GridBagConstraints();

    public GridPanel()
    {
        super(new GridBagLayout());
    }

    /**
     * Adds the component with the current constraints.
     */
    public Component add(Component c)
    {
        // GridBagLayout stores a copy of the constraints, so changing gbc afterwards affects only
        // later adds.
        add(c, gbc);
        return c;
    }
}
