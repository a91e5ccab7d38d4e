package com.belridex.ide.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * <p>
 * A JTable with actions to add and remove rows. The table automatically
 * enables and disables the remove action if the row selction changes.
 * </p>
 */
public class AddRemoveTable extends JTable
{
    private static final Font DEFAULT_FONT =
        new Font("monospace", Font.PLAIN, 11);

    private final Action addAction;
    private final Action removeAction;
    private boolean doubleClickAddsRow = true;
    private boolean syncEditorAndTableFont = true;

    /**
     * Construct an add/remove table with a data model that
     * allows cells to be modified.
     */
    public AddRemoveTable(DefaultTableModel model)
    {
        super(model);

        setFont(DEFAULT_FONT);
        getTableHeader().setFont(DEFAULT_FONT);
        setShowGrid(true);
        setShowHorizontalLines(true);
        getTableHeader().setReorderingAllowed(false);

        addAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                addNewRow();
            }
        };
        removeAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                removeSelectedRows();
            }
        };
        // No row is selected when the table is built, so remove starts disabled; the selection
        // listener turns it on once rows are selected.
        removeAction.setEnabled(false);

        getSelectionModel().addListSelectionListener
            (new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    boolean enabled = 
                        getSelectedRows() != null 
                        && getSelectedRows().length > 0;
                    // Set only on a real change, so listeners of the action get no redundant
                    // enabled-state events.
                    if (enabled != removeAction.isEnabled())
                    {
                        removeAction.setEnabled(enabled);
                    }
                }
            });
    }

    /**
     * Will place a mouse listener on the provided scroll pane.
     */
    protected void configureEnclosingScrollPane()
    {
        super.configureEnclosingScrollPane();

        Container parent = getParent();
        // The listener goes on the viewport, so double-clicks in the empty area below the last row
        // are caught. Without a viewport parent, double-click adding is never installed.
        if (parent instanceof JViewport)
        {
            parent.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    if (!getDoubleClickAddsRow())
                    {
                        return;
                    }

                    if (e.getClickCount() < 2)
                    {
                        return;
                    }

                    Point p = e.getPoint();
                    // rowAtPoint gives -1 only off every row; double-clicks on a row are left to
                    // the table's own handling, such as editing.
                    if (rowAtPoint(p) != -1)
                    {
                        return;
                    }

                    addNewRow();
                }
            });
        }
    }

    /**
     * The constructor takes a DefaultTableModel; this cast fails if another model type is set
     * later.
     */
    DefaultTableModel getTableModel()
    {
        return (DefaultTableModel) getModel();
    }

    /**
     * Add a blank row, select it, and give it the focus.
     */
    public void addNewRow()
    {
        addNewRow(new Vector());
    }

    /**
     * Add the given row, select it, and give it the focus.
     */
    public void addNewRow(Vector rowData)
    {
        getTableModel().addRow(rowData);

        int size = getTableModel().getRowCount();
        // addRow always appends, so the new row is at index size - 1.
        setRowSelectionInterval(size - 1, size - 1);
        scrollRectToVisible(getCellRect(size - 1, 0, true));
        requestFocus();
    }

    /**
     * Remove the selected rows, select the row before the first removed
     * one, and give the table focus.
     */
    public void removeSelectedRows()
    {
        int[] rows = getSelectedRows();
        // Removing from the highest index down keeps the lower indexes valid. For example, with
        // {5, 2} selected, row 5 goes first, then row 2.
        Arrays.sort(rows);

        int lastRow = -1;
        for (int i = rows.length - 1; i >= 0; i--)
        {
            lastRow = rows[i];
            getTableModel().removeRow(lastRow);
        }

        // lastRow now holds the lowest removed index, so this picks the row before it. Removing
        // {2, 5} selects row 1; removing {0} selects row 0. With nothing selected, -1 becomes -2
        // and is clamped to 0.
        lastRow--;
        if (lastRow < 0)
        {
            lastRow = 0;
        }

        // Skips selection when no rows remain.
        if (lastRow < getTableModel().getRowCount())
        {
            setRowSelectionInterval(lastRow, lastRow);
            scrollRectToVisible(getCellRect(lastRow, 0, true));
        }
        requestFocus();
    }

    public Action getAddAction()
    {
        return addAction;
    }

    public Component getEditorComponent()
    {
        Component ed = super.getEditorComponent();
        // Keeps the cell editor in the table's font, which is a small monospace font by default.
        if (ed != null && getSyncEditorAndTableFont())
        {
            ed.setFont(getFont());
        }
        return ed;
    }

    public Action getRemoveAction()
    {
        return removeAction;
    }

    /**
     * Sets whether or not double-clicking outside of any cell will
     * add a row. Default is true.
     */
    public void setDoubleClickAddsRow(boolean doubleClickAddsRow)
    {
        this.doubleClickAddsRow = doubleClickAddsRow;
    }

    public boolean getDoubleClickAddsRow()
    {
        return doubleClickAddsRow;
    }

    /**
     * Sets whether or not the editor's font will be automatically
     * synched with the table's font. Default is true.
     */
    public void setSyncEditorAndTableFont(boolean syncEditorAndTableFont)
    {
        this.syncEditorAndTableFont = syncEditorAndTableFont;
    }

    public boolean getSyncEditorAndTableFont()
    {
        return syncEditorAndTableFont;
    }
}
