/*
 * A combo-box cell editor for tables and trees that can show a value missing from its list. When
 * editing starts, such a value is inserted at the top of the list so it can appear as selected. It
 * is removed when editing is cancelled or the value is read. The inserted element is tracked in a
 * single field, so one edit is handled at a time.
 */
package com.belridex.ide.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTree;

/**
 * Combo box cell editor that temporarily adds the edited value to the box
 * if it is not already present, and removes it again once editing ends.
 */
public class RetainComboBoxEditor
    extends DefaultCellEditor
{
    private DefaultComboBoxModel model;
    private Object toRemove;

    public RetainComboBoxEditor() {
        this(new JComboBox());
    }

    public RetainComboBoxEditor(JComboBox box) {
        super(box);
        // The box must use a DefaultComboBoxModel; any other model type fails this cast.
        model = (DefaultComboBoxModel)box.getModel();
    }

    public JComboBox getComboBox() {
        return (JComboBox)super.getComponent();
    }

    /**
     * Remove this object from the combo box.
     */
    private void forget() {
        // Only an element this editor inserted is removed, so entries that were already in the
        // list stay.
        if (toRemove != null) {
            int index = model.getIndexOf(toRemove);
            if (index >= 0 && index >= model.getSize()) {
            }
            model.removeElement(toRemove);
            toRemove = null;
        }
    }

    /**
     * Remember this object in the combo box.
     */
    private void remember(Object value) {
        // The field is cleared first, so a null value, or one already in the list, is never
        // removed later.
        toRemove = null;
        if (value == null)
            return;

        if (model.getIndexOf(value) < 0) {
            model.insertElementAt(value, 0);
            toRemove = value;
        }
    }

    public void cancelCellEditing() {
        super.cancelCellEditing();
        forget();
    }
 
    public Object getCellEditorValue() {
        // The value is read before the temporary element is removed, because removing the selected
        // element can change the selection.
        Object val = super.getCellEditorValue();
        forget();
        return val;
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value, 
        boolean selected, boolean expanded, boolean leaf, int row) {
        // The value is remembered before super selects it, so it is already in the list.
        remember(value);
        return super.getTreeCellEditorComponent(tree, value, selected,
            expanded, leaf, row);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean selected, int row, int col) {
        remember(value);
        return super.getTableCellEditorComponent(table, value, selected, row,
            col);
    }
}
