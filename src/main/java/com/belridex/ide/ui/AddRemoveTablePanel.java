/*
 * Places a caller-supplied component in the center and a fixed vertical toolbar on the east whose
 * two buttons are bound to the given table's add and remove actions. The panel keeps no state of
 * its own: clicks run the table's actions, and because each button is set to its action, it
 * follows that action's enabled state, so the remove button stays disabled until the table has a
 * selection. The two-argument constructor loads plus.gif and minus.gif from this class's package
 * as default icons.
 */
package com.belridex.ide.ui;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Scrolling add-remove table.
 */
public class AddRemoveTablePanel extends JPanel
{
    /**
     * Construct a panel with the given internal component and add/remove
     * buttons on the right.
     */
    public AddRemoveTablePanel(JComponent internal, AddRemoveTable table)
    {
	this(internal, table, 
	     new ImageIcon(AddRemoveTablePanel.class.getResource
			   ("plus.gif")),
	     new ImageIcon(AddRemoveTablePanel.class.getResource
			   ("minus.gif")));
    }

    /**
     * Construct a panel with the given internal component and add/remove
     * buttons on the right.
     */
    public AddRemoveTablePanel(JComponent internal, AddRemoveTable table,
	Icon addIcon, Icon removeIcon)
    {
	setLayout(new BorderLayout());
	add(internal, BorderLayout.CENTER);

	JToolBar buttonPanel = new JToolBar(JToolBar.VERTICAL);
	buttonPanel.setFloatable(false);
	add(buttonPanel, BorderLayout.EAST);

        Action addAction = table.getAddAction();
        Action removeAction = table.getRemoveAction();

        JButton addButton = new JButton();
        // An icon is installed only when the action has none, so an icon set earlier, including by
        // another panel built on the same table, is kept and the passed icon is ignored.
        if(addAction.getValue(Action.SMALL_ICON) == null)
            addAction.putValue(Action.SMALL_ICON, addIcon);
        addButton.setAction(addAction);

        JButton removeButton = new JButton();
        if(removeAction.getValue(Action.SMALL_ICON) == null)
            removeAction.putValue(Action.SMALL_ICON, removeIcon);
        removeButton.setAction(removeAction);

        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
    }
}
