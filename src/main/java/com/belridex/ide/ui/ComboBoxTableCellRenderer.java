package com.belridex.ide.ui;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell as a combo box holding the cell's value.
 */
public class ComboBoxTableCellRenderer
    extends JComboBox
    implements TableCellRenderer
{
    private final boolean _showMissing;

    public ComboBoxTableCellRenderer(String[] items)
    {
        this(items, false, false);
    }

    /**
     * @param editable whether the combo box has a text editor
     * @param showMissing whether a value that is not among the items is
     * shown anyway (as text), rather than an empty box
     */
    public ComboBoxTableCellRenderer(String[] items, boolean editable,
        boolean showMissing)
    {
        super(items);
        setEditable(editable);
        _showMissing = showMissing;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col)
    {
        // getIndexOf matches by equals. The cast holds because the String[] constructor installs a
        // DefaultComboBoxModel. With showMissing set, a value not in the list is selected anyway.
        if (((DefaultComboBoxModel) getModel()).getIndexOf(value) >= 0
            || _showMissing)
            getModel().setSelectedItem(value);
        else
            getModel().setSelectedItem(null);

        // Both branches set the colours, because one component is reused for every cell.
        if (isSelected)
        {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
        else
        {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // The same component is returned for every cell, so all of its state is set again on each
        // call.
        return this;
    }
}
