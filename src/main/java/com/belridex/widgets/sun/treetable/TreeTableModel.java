package com.belridex.widgets.sun.treetable;

import javax.swing.tree.TreeModel;

/**
 * TreeTableModel is the model used by a TreeTable. It extends
 * TreeModel by adding the notion of a column. At an abstract
 * level all that is added to the TreeModel is the notion of a
 * column. How individual values are arranged is left to implementors
 * of this model.
 *
 * @nojavadoc
 */
public interface TreeTableModel extends TreeModel
{
    /** Returns the number of columns in the model */
    public int getColumnCount();

    /** Returns the name for column <code>column</code>. */
    public String getColumnName(int column);

    /** Returns the type for column <code>column</code>. */
    public Class getColumnClass(int column);

    /** Returns the value to be displayed for node <code>o</code>, at
     * column number <code>column</code>.  */
    public Object getValueAt(Object o, int column);

    /** Indicates whether the value for node <code>o</code>, at
     * column number <code>column</code> is editable. */
    public boolean isCellEditable(Object o, int column);

    /** Sets the value for node <code>o</code> at column number
     * <code>column</code>. */
    public void setValueAt(Object aValue, Object o, int column);
}
