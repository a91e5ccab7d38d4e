/*
 * Builds a panel whose top row holds a bold label, a combo box and two initially hidden buttons,
 * with an area below that shows one component chosen from the combo selection. Every selection
 * change, and every addItem or removeItem call, runs checkBox. checkBox asks the SelectionHandler
 * to map the selected item to a component and swaps that component into the lower area, above a
 * spacer. The default handler casts the item itself to JComponent, so items are then expected to
 * be components or null. The add and remove buttons become visible only once a listener is
 * supplied.
 */
package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Panel containing a combo-box at the top, and an active panel below,
 * which is displayed based on the value of the combo-box selection.  Optional
 * add/remove buttons are also available.
 *
 */
public class ComboPanel extends JPanel
    implements ItemListener, PropertyChangeListener
{
    /**
     * Combo box whose selection drives what the active panel shows; this panel is registered as
     * its item listener.
     */
    private JComboBox _select;
    private JPanel _active;
    /**
     * Constraints reused for children of the active panel: gridx, gridwidth, gridheight and anchor
     * are set once in the constructor, while row, weights and fill are set per child in checkBox.
     */
    private GridBagConstraints _gbc;
    private JPanel _spacer;
    private JButton _add;
    private JButton _remove;
    private ActionListener _addListener;
    private ActionListener _removeListener;
    private SelectionHandler _handler = new DefaultSelectionHandler();

    public ComboPanel(String combodesc, Border activeBorder) {
        // Uses the same text as both label and description, so the constructor below adds no
        // tooltip.
        this(new SLabel(combodesc, combodesc), activeBorder);
    }

    public ComboPanel(SLabel combodesc, Border activeBorder) {
        super(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // use these insets on all components; the different text boxes
        // should line up horizontally
        gbc.insets = new Insets(5, 5, 2, 5);

        // label
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        JLabel label = new JLabel(combodesc.label);
        label.setFont(FontFactory.boldBig());
        // A tooltip is set only when a description exists and differs from the label, so a label
        // "Name" with description "Name" gets none.
        if (combodesc.desc != null && !combodesc.desc.equals(combodesc.label))
            label.setToolTipText(IdeUtils.wrapToolTip(combodesc.desc));
        add(label, gbc);

        gbc.insets = new Insets(5, 0, 2, 5);

        // select field
        gbc.gridx++;
        // Only the combo box has horizontal weight, so it takes all extra width while the label
        // and buttons keep their preferred sizes.
        gbc.weightx = 1;
        _select = new JComboBox();
        _select.setFont(FontFactory.plainBig());
        _select.addItemListener(this);
        add(_select, gbc);

        // add button
        gbc.gridx++;
        gbc.weightx = 0;
        _add = new JButton();
        _add.setActionCommand(IdeConstants.ADD);
        _add.setFont(FontFactory.plainBig());
        _add.setVisible(false);
        add(_add, gbc);

        // remove button
        gbc.gridx++;
        gbc.weightx = 0;
        _remove = new JButton();
        _remove.setActionCommand(IdeConstants.REMOVE);
        _remove.setFont(FontFactory.plainBig());
        _remove.setVisible(false);
        add(_remove, gbc);

        gbc.insets = new Insets(2, 5, 2, 5);
        
        // active panel
        gbc.gridx = 0;
        // Second row: the active panel spans all remaining columns and rows and is the only cell
        // with vertical weight, so it absorbs all extra height.
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        _active = new JPanel(new GridBagLayout());
        if (activeBorder != null)
            _active.setBorder(activeBorder);

        _gbc = new GridBagConstraints();
        _gbc.gridx = 0;
        _gbc.gridheight = 1;
        _gbc.gridwidth = 1;
        _gbc.anchor = GridBagConstraints.NORTHWEST;
        _spacer = new JPanel();
        _spacer.setBorder(BorderFactory.createEmptyBorder());

        add(_active, gbc);
    }

    /**
     * Return the current {@link SelectionHandler}.
     */
    public SelectionHandler getSelectionHandler() {
        return _handler;
    }

    /**
     * Set the {@link SelectionHandler} to use.
     */
    public void setSelectionHandler(SelectionHandler handler) {
        // Does not rebuild the active panel; the new handler is first consulted on the next
        // selection change or item add or remove.
        _handler = handler;
    }

    /**
     * Return the combo-box used by this panel.
     */
    public JComboBox getComboBox() {
        return _select;
    }

    /**
     * Return the currently selected element.
     */
    public Object getSelectedItem() {
        return _select.getSelectedItem();
    }

    /**
     * Programmatically select the given element.
     */
    public void setSelectedItem(Object selected) {
        // Selecting a different item fires an item event, which runs checkBox through
        // itemStateChanged.
        _select.setSelectedItem(selected);
    }

    /**
     * Add a new element to the combo-box.
     */
    public void addItem(Object item) {
        _select.addItem(item);
        // Adding the first item to an empty combo box makes it the selection, so the active panel
        // is refreshed through the item event as well as by this call.
        checkBox();
    }

    /**
     * Remove an element from the combo-box.
     */
    public void removeItem(Object item) {
        _select.removeItem(item);
        checkBox();
    }

    /**
     * Return all current combo-box items.
     */
    public Collection getItems() {
        // Returns a new list in combo order; later changes to the combo box do not alter it.
        Collection col = new ArrayList(_select.getItemCount());
        for (int i = 0; i < _select.getItemCount(); i++)
            col.add(_select.getItemAt(i));
        return col;
    }

    /**
     * Set the listener that fires when the "add" button is pressed.
     * Passing <code>null</code> will remove the listener and hide
     * the button.
     */
    public void setAddListener(ActionListener add) {
        // Detaches the previous listener first: an Action was installed with setAction, so it is
        // cleared that way, while a plain listener is removed directly.
        if (_addListener != null) {
            if (_addListener instanceof Action)
                _add.setAction(null);
            else 
                _add.removeActionListener(_addListener);
        }
    
        _addListener = add;
        if (_addListener == null) {
            _add.setVisible(false);
            // Clearing text, icon and tooltip drops anything a previous Action configured on the
            // button.
            _add.setText(null);
            _add.setIcon(null);
            _add.setToolTipText(null);
        } else {
            if (add instanceof Action) {
                Action action = (Action) _addListener;
                // setAction lets the Action supply the button's text, icon, tooltip and enabled
                // state.
                _add.setAction(action);
            } else {
                _add.addActionListener(add);
                // A plain listener carries no text, so the button is labelled with the ADD
                // constant.
                _add.setText(IdeConstants.ADD);
            }
            _add.setVisible(true);
        }
    }

    /**
     * Return the current add button listener, if any.
     */
    public ActionListener getAddListener() {
        return _addListener;
    }

    /**
     * Set the listener that fires when the "remove" button is pressed.
     * Passing <code>null</code> will remove the listener and hide
     * the button.
     */
    public void setRemoveListener(ActionListener remove) {
        if (_removeListener != null) {
            if (_removeListener instanceof Action)
                _remove.setAction(null);
            else
                _remove.removeActionListener(_removeListener);
        }

        _removeListener = remove;
        if (_removeListener == null) {
            _remove.setVisible(false);
            _remove.setText(null);
            _remove.setIcon(null);
            _remove.setToolTipText(null);
        } else {
            if (remove instanceof Action) {
                Action action = (Action) _removeListener;
                _remove.setAction(action);
            } else {
                _remove.addActionListener(_removeListener);
                _remove.setText(IdeConstants.REMOVE);
            }
            _remove.setVisible(true);
        }
    }

    /**
     * Return the current remove button listener, if any.
     */
    public ActionListener getRemoveListener() {
        return _removeListener;
    }

    private void checkBox() {
        Object selected = this.getSelectedItem();
        // The handler may return null, in which case the active panel is left empty.
        JComponent newComponent = _handler.handleSelection(this, selected);
        Component[] comps = _active.getComponents();
        if (comps.length == 1 && comps[0] == newComponent)
            return;

        // Rebuilds from scratch: the new component goes in row 0 and the spacer in row 1.
        _active.removeAll();
        if (newComponent != null) {
            _gbc.gridy = 0;
            _gbc.weightx = 1;
            _gbc.weighty = 1;
            _gbc.fill = GridBagConstraints.BOTH;
            _active.add(newComponent, _gbc);

            _gbc.gridy++;
            _gbc.gridy = 1;
            _gbc.weightx = 0;
            // With row weights 1 and 2, extra height is split one third to the component and two
            // thirds to the spacer; for example, 90 spare pixels give 30 and 60.
            _gbc.weighty = 2;
            _gbc.fill = GridBagConstraints.VERTICAL;
            _active.add(_spacer, _gbc);
        }

        // revalidate and repaint are needed because children were replaced on a panel that may
        // already be on screen.
        _active.revalidate();
        _active.repaint();
    }

    public void propertyChange(PropertyChangeEvent pce) {
        // Only "enabled" changes are handled, and the event source is cast to Action, so this
        // listener must only be registered on Action instances.
        if (!"enabled".equals(pce.getPropertyName()))
            return;

        Action action = (Action) pce.getSource();
        // Mirrors the Action's enabled state onto whichever button it is installed on; an Action
        // set as both listeners updates both buttons.
        if (action == _addListener)
            _add.setEnabled(action.isEnabled());
        if (action == _removeListener)
            _remove.setEnabled(action.isEnabled());
    }

    public void itemStateChanged(ItemEvent ie) {
        this.checkBox();
    }

    public static class DefaultSelectionHandler
        implements SelectionHandler
    {
        /**
         * Casts the item directly, so a non-null item that is not a JComponent throws
         * ClassCastException, while null yields an empty active panel.
         */
        public JComponent handleSelection(ComboPanel panel, Object item) {
            return (JComponent) item;
        }
    }

    /**
     * Interface for handling {@link ComboPanel} selection.
     */
    public interface SelectionHandler {
        public JComponent handleSelection(ComboPanel panel, Object item);
    }
}
