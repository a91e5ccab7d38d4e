package com.belridex.ide.ui;

import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Utility for creating a panel with label/component pairs laid out
 * in a grid.
 */
public class FormPanel
    extends JPanel
{
    /**
     * Shared constraints reused by every add call. The row position lives here, so each new row
     * depends on the current gridy and gridheight.
     */
    private final GridBagConstraints gbc = new GridBagConstraints();
    
    /**
     * Default constructor.
     */
    public FormPanel() {
        // The cast selects the SLabel constructor. A null label gives no titled border and no tool
        // tip.
        this((SLabel) null);
    }
    
    /**
     * Constructor.
     *
     * @param description panel description
     */
    public FormPanel(String description) {
        // The description is used as both text and description, so no panel tool tip results.
        this(new SLabel(description, description));
    }

    /**
     * Constructor.
     *
     * @param label panel label
     */
    public FormPanel(SLabel label) {
        super(new GridBagLayout());
        
        if (label != null) {
            setBorder(BorderFactory.createTitledBorder(label.getLabel()));
            // A description becomes a tool tip only when it differs from the label text.
            if (label.desc != null
                    && !label.desc.equals(label.label))
                setToolTipText(IdeUtils.wrapToolTip(label.desc));
        }

        // Starts at gridy 0 with gridheight 1, so the first row goes to gridy 1. Rows with heights
        // 1, 2 and 1 land at gridy 1, 2 and 4.
        initializeConstraints();
    }

    /**
     * Returns the live object. Each add call overwrites gridx, gridheight, weights and fill, and
     * advances gridy. Only changes to anchor, insets, gridwidth and the base gridy carry over.
     */
    public GridBagConstraints getConstraints() {
        return gbc;
    }
    
    /**
     * Initialize the gridbag constraints to their default state.
     * After calling this method, change the constraints back to whatever
     * state you want until the next call to {@link #initializeConstraints}.
     */
    protected void initializeConstraints() {
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 3, 4, 3);
    }
    
    protected JLabel newLabel(SLabel slabel, JComponent input, boolean highlight) {
        JLabel label = new JLabel(slabel.label);
        label.setLabelFor(input);
        label.setAlignmentX(2.0f);
        label.setAlignmentY(0.0f);
        if (highlight)
            label.setFont(FontFactory.boldBig());
        else
            label.setFont(FontFactory.plain());
        
        if (slabel.desc != null
                && !slabel.desc.equals(slabel.label))
            label.setToolTipText(IdeUtils.wrapToolTip(slabel.desc));
        return label;
    }
    
    /**
     * Add a component with a label. If the component has a tool tip set
     * when it is added, it is left alone, otherwise its tool tip is
     * set to that of its label.
     *
     * @param label the label to represent the component
     * @param input the component
     * @param expandX whether this component should expand to fill the 
     *        available X space 
     * @param expandY whether this component should expand to fill the 
     *        available Y space 
     *
     * @return the component itself
     */
    public JComponent addComponent(SLabel label, JComponent input,
                                   boolean expandX, boolean expandY) {
        return addComponent(label, input, false, expandX, expandY);
    }

    /**
     * Add a component with a label. If the component has a tool tip set
     * when it is added, it is left alone, otherwise its tool tip is
     * set to that of its label.
     *
     * @param label the label to represent the component
     * @param input the component
     * @param highlight whether to bold the label
     * @param expandX whether this component should expand to fill the 
     *        available X space 
     * @param expandY whether this component should expand to fill the 
     *        available Y space 
     *
     * @return the component itself
     */
    public JComponent addComponent(SLabel label, JComponent input,
            boolean highlight, boolean expandX, boolean expandY) {
        return addComponent(label, input, highlight, 1, expandX, expandY);
    }

    /**
     * Add a component with a label. If the component has a tool tip set
     * when it is added, it is left alone, otherwise its tool tip is
     * set to that of its label.
     *
     * @param label the label to represent the component
     * @param input the component
     * @param highlight whether to bold the label
     * @param gridheight the number of grid rows to use for the input
     *        component
     * @param expandX whether this component should expand to fill the 
     *        available X space 
     * @param expandY whether this component should expand to fill the 
     *        available Y space 
     *
     * @return the component itself
     */
    public JComponent addComponent(SLabel label, JComponent input, 
            boolean highlight, int gridheight, boolean expandX, boolean expandY) {
        // This always replaces any font the caller set on the input.
        input.setFont(FontFactory.plainBig());
        
        gbc.gridx = 0;
        // Skip past the previous row's full height so a multi-row input is not overlapped.
        gbc.gridy += gbc.gridheight;
        // The label is added with this same height, so it spans the same rows as the input.
        gbc.gridheight = gridheight;
        // The label column never takes spare space or stretches.
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        JLabel lab = newLabel(label, input, highlight);
        add(lab, gbc);

        // A tool tip already on the input is kept.
        if (IdeUtils.isEmpty(input.getToolTipText())
            && label.desc != null
            && !label.desc.equals(label.label)) {
            input.setToolTipText(IdeUtils.wrapToolTip(label.desc));
        }

        gbc.gridx++;
        // The input column always takes the spare width, even when expandX is false. In that case
        // the input keeps its preferred size at the west anchor.
        gbc.weightx = 1.0;
        gbc.weighty = expandY ? 1.0 : 0.0;
        if (expandX) {
            gbc.fill = (expandY)
                        ? GridBagConstraints.BOTH 
                        : GridBagConstraints.HORIZONTAL;
        } else {
            gbc.fill = (expandY)
                        ? GridBagConstraints.VERTICAL 
                        : GridBagConstraints.NONE;
        }

        add(input, gbc);
        return input;
    }
    
    public JLabel addLabel(SLabel label, String dummy) {
        return addLabel(label, dummy, false);
    }
    
    public JLabel addLabel(SLabel label, String dummy, boolean highlight) {
        // The dummy text is also its own description, so the shown label gets no tool tip.
        return addLabel(label, new SLabel(dummy, dummy), highlight);
    }
    
    public JLabel addLabel(SLabel label, SLabel dummy) {
        return addLabel(label, dummy, false);
    }
    
    public JLabel addLabel(SLabel label, SLabel dummy, boolean highlight) {
        // Set before addComponent so the field label's description is not copied over it.
        JLabel dummyLabel = new JLabel(dummy.label);
        if (dummy.desc != null
                && !dummy.desc.equals(dummy.label))
            dummyLabel.setToolTipText(IdeUtils.wrapToolTip(dummy.desc));
            
        addComponent(label, dummyLabel, highlight, 1, false, false);
        
        return dummyLabel;
    }
    
    public JCheckBox addCheckBox(SLabel label, boolean defaultState) {
        return addCheckBox(label, defaultState, false);
    }
    
    public JCheckBox addCheckBox(SLabel label, boolean defaultState, boolean highlight) {
        JCheckBox box = new JCheckBox((String) null, defaultState);
        
        addComponent(label, box, highlight, 1, false, false);
        
        return box;
    }
    
    public JTextField addTextField(SLabel label, String textField) {
        return addTextField(label, textField, false);
    }
    
    public JTextField addTextField(SLabel label, String textField, boolean highlight) {
        JTextField field = new JTextField(textField);
        addComponent(label, field, highlight, 1, true, false);
        
        return field;
    }
    
    public JComboBox addComboBox(SLabel label, String[] vals, String curVal) {
        return addComboBox(label, vals, curVal, false, false);
    }
    
    public JComboBox addComboBox(SLabel label, String[] vals, String curVal, boolean highlight) {
        return addComboBox(label, vals, curVal, false, highlight);
    }
    
    public JComboBox addComboBox(SLabel label, String[] vals, String curVal,
            boolean editable, boolean highlight)
    {
        JComboBox box = new JComboBox(vals);
        box.setEditable(editable);
        
        // A null current value counts as present, so nothing is added and nothing is selected
        // explicitly.
        boolean added = (curVal == null);
        for (int i = 0; !added && vals != null && i < vals.length; i++)
            added = curVal.equals(vals[i]);
        // A non-editable combo box only selects items that are in its list, so a missing current
        // value is appended first. An editable one shows the value without adding it.
        if (!added && !editable)
            box.addItem(curVal);
            
        if (curVal != null)
            box.setSelectedItem(curVal);
        addComponent(label, box, highlight, 1, false, false);
        
        return box;
    }
}
