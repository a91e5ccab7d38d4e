/*
 * Edits a comma-separated key=value string for the primitive- and String-typed properties of a
 * bean class in a two-column table. Introspection gives the allowed names, the existing string is
 * parsed into rows, the key column picks a name from a shared combo box, and getProperties writes
 * the rows back out. The panel, model and table are built lazily by the first getComponent call,
 * so getProperties and doValidation need that call first. The combo box holds only names not yet
 * used: taking a key removes it, and removing a row or changing a key puts the old name back.
 */
package com.belridex.ide.ui;

import com.belridex.conf.Configurations;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.IdeException;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.StringUtils;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Panel that can configure the property-setting options of a bean class.
 */
public class BeanComponent
    implements ActionListener, ListSelectionListener, Validator
{
    private static final Localizer _loc = Localizer.forPackage(BeanComponent.class);

    /**
     * Column indices shared by the model, renderer and editor lookups.
     */
    private static final int KEY = 0;
    private static final int VALUE = 1;

    private final Class _bean;
    /**
     * Original properties string: parsed into the initial rows, and returned unchanged when the
     * dialog is cancelled.
     */
    private String _default;
    /**
     * Capitalized property name to PropertyDescriptor, filled by introspect; the TreeMap keeps
     * names sorted, so the combo box lists them in order.
     */
    private Map _props;
    private JPanel _panel;
    private JButton _add;
    private JButton _remove;
    private Model _model;
    private Table _table;
    /**
     * Key-column editor wrapping the combo box of unused names.
     */
    private RetainComboBoxEditor _attribute;
    private JComboBox _attrs;
    private ComboBoxTableCellRenderer _renderer;
    /**
     * MessageFormat pattern whose {0} receives the bean class name for the title label.
     */
    private String _format;
    private String _desc;

    /**
     * Constructor.
     *
     * @param bean the bean class to configure
     * @param properties the existing properties in key-value format
     */
    public BeanComponent(Class bean, String properties)
    {
        this(bean, properties, _loc.get("bean-format"),
            _loc.get("bean-desc"));
    }

    public BeanComponent(Class bean, String properties, String format, 
        String desc)
    {
        _bean = bean;
        _default = properties;
        _format = format;
        _desc = desc;
    }

    /**
     * Title spans both columns, the description sits below, then the table fills column 0 over
     * three rows while Add and Remove stack in column 1.
     */
    private void init()
    {
        _panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(3, 10, 3, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel label = new JLabel(MessageFormat.format(_format, 
            new Object[] { _bean.getName() }));
        label.setFont(FontFactory.boldBig());
        _panel.add(label, gbc);

        gbc.gridy += 1;
        // A small weight gives the description little extra height next to the table's 1.0.
        gbc.weighty = 0.03;
        gbc.fill = GridBagConstraints.BOTH;
        JTextArea area = new JTextArea(_desc);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(BorderFactory.createEtchedBorder());
        _panel.add(area, gbc);

        gbc.gridy += 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _table = buildTable();
        // Selection changes reach valueChanged, which enables Remove only while a row is anchored.
        _table.getSelectionModel().addListSelectionListener(this);
        IdeUtils.setTableScroll(_table, 4);
        JScrollPane scroll = new JScrollPane(_table,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        _panel.add(scroll, gbc);

        // Buttons go one column right of the table (gridx 0 plus width 1).
        gbc.gridx += gbc.gridwidth;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _add = new JButton(IdeConstants.ADD);
        _add.addActionListener(this);
        _panel.add(_add, gbc);

        gbc.gridy += 1;
        _remove = new JButton(IdeConstants.REMOVE);
        _remove.addActionListener(this);
        _panel.add(_remove, gbc);
    }

    /**
     * Keeps only properties whose type is primitive or String; a null type (an indexed property
     * without a plain accessor) and object types such as Class are skipped. Names are capitalized,
     * so maxSize becomes MaxSize, and that form is what rows hold and what getProperties writes.
     */
    private String[] introspect()
    {
        _props = new TreeMap();
        try
        {
            BeanInfo info = Introspector.getBeanInfo(_bean);
            PropertyDescriptor[] pds = info.getPropertyDescriptors();
            Class type;
            for (int i = 0; i < pds.length; i++)
            {
                type = pds[i].getPropertyType();
                if (type != null && (type.isPrimitive() || 
                    String.class.equals(type)))
                    _props.put(StringUtils.capitalise(pds[i].getName()), 
                        pds[i]);
            }
        }
        catch (IntrospectionException ie)
        {
            throw new IdeException("intro", ie);
        }

        // Array is in sorted order because it comes from the TreeMap keys.
        return (String[]) _props.keySet().toArray(new String[0]);
    }

    private Table buildTable()
    {
        // Parsing comes before introspect, and every parsed key is matched against _props; names
        // with no matching descriptor are dropped silently.
        Options opts = Configurations.parseProperties(_default);
        String[] props = introspect();
        _attrs = new JComboBox(props);
        _attribute = new RetainComboBoxEditor(_attrs);
        _renderer = new ComboBoxTableCellRenderer(props);
        _model = new Model(this);
        PropertyDescriptor pd;
        Object value;
        Class type;
        for (Enumeration e = opts.propertyNames(); e.hasMoreElements();)
        {
            // Capitalizing lets an input key maxSize match the introspected MaxSize.
            String key = StringUtils.capitalise((String) e.nextElement());
            pd = (PropertyDescriptor) _props.get(key);
            if (pd == null)
                continue;
            value = null;

            // Wrapper type chooses how the text is parsed; short, long, char and byte fall through
            // to the final branch and stay as raw text.
            type = filter(pd);
            try
            {
                if (Integer.class.equals(type))
                {
                    value = new Integer(opts.getIntProperty(key));
                }
                else if (Double.class.equals(type))
                    value = new Double(opts.getProperty(key));
                else if (Float.class.equals(type))
                    value = new Float(opts.getProperty(key));
                else
                    if (Boolean.class.equals(type))
                    {
                        value = new Boolean(opts.getBooleanProperty(key));
                    }
                    else
                    {
                        value = opts.getProperty(key);
                    }
            }
            catch (NumberFormatException nfe)
            {
                // value stays null
            }
            // A property already in use leaves the combo box, so each property appears in at most
            // one row. Loaded rows skip addRow's check, so a row without a value keeps the later
            // ones.
            _attrs.removeItem(key);
            // Rows are appended directly, without Model.addRow, so no validation runs and no event
            // fires; the table does not exist yet.
            _model.attrs.add(new Attribute(key, value));
        }

        Table table = new Table(this, _model);
        // Row height is the larger of the renderer's and editor's preferred heights so the combo
        // box fits in a row.
        table.setRowHeight(Math.max(_renderer.getPreferredSize().height,
            _attribute.getComponent().getPreferredSize().height));
        return table;
    }

    /**
     * Return the properties.
     */
    public String getProperties()
    {
        // Rows missing a key or a value are skipped. A value containing a comma is quoted, so rows
        // Name=a,b and Size=3 become Name="a,b",Size=3.
        StringBuffer buf = new StringBuffer();
        Attribute attr;
        String val;

        synchronized (_model.attrs)
        {
            boolean first = true;
            for (Iterator i = _model.attrs.iterator(); i.hasNext();)
            {
                attr = (Attribute) i.next();
                if (attr.value == null || attr.key == null)
                    continue;

                if (first)
                    first = false;
                else
                    buf.append(',');
                buf.append(attr.key);
                buf.append('=');
                val = attr.value.toString();
                if (val.indexOf(",") >= 0)
                    val = new StringBuffer().append('"').append(val).append
                        ('"').toString(); 
                buf.append(val);
            }
        }
        return buf.toString();
    }

    public void doValidation()
    {
        // Fails when any row has a null or empty value; the table gets focus before the exception
        // so that row can be fixed.
        if (!_model.doValidation())
        {
            _table.requestFocus();
            throw new Validator.ValidationException(_loc.get("bean-validation"));
        }
    }

    public JComponent getComponent()
    {
        if (_panel == null)
        {
            init();
        }
        return _panel;
    }

    public void actionPerformed(ActionEvent ae)
    {
        // Only Add and Remove are registered, so any other source is handled as Remove.
        if (_add == ae.getSource())
            addPressed();
        else
            removePressed();
    }

    private void addPressed()
    {
        // No blank row is added while another row still lacks a value; Model.addRow repeats this
        // check.
        if (!_model.doValidation())
            return;

        _model.addRow();
    }

    /**
     * Returns a name to the combo box unless it is null or already listed; it is appended at the
     * end, so names put back are not in sorted order.
     */
    private void safeAdd(Object o)
    {
        if (o == null)
            return;

        DefaultComboBoxModel model = (DefaultComboBoxModel) _attrs.getModel();
        if (model.getIndexOf(o) < 0)
            _attrs.addItem(o);
    }

    private void removePressed()
    {
        // The anchor index is used, so only one row is removed even when several are selected;
        // with no anchor the index is negative and nothing happens.
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        if (row < 0)
            return;

        Attribute attr = _model.removeRow(row);
        // A row whose key was never chosen gives nothing back to the combo box.
        if (attr.key != null)
            safeAdd(attr.key);

        checkAddButton();
    }

    public void checkAddButton()
    {
        // Add is enabled only while unused names remain.
        _add.setEnabled(_attrs.getItemCount() > 0);
    }

    public void valueChanged(ListSelectionEvent lse)
    {
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        _remove.setEnabled(row >= 0);
    }

    /**
     * Maps primitives to wrapper classes so JTable's default renderers and editors apply, found
     * through superclasses: a boolean property gets a checkbox and int, short or long the Number
     * entries. Other types come back unchanged.
     */
    private Class filter(PropertyDescriptor pd)
    {
        Class type = pd.getPropertyType();

        if (int.class.equals(type))
            return Integer.class;

        if (short.class.equals(type))
            return Short.class;

        if (long.class.equals(type))
            return Long.class;

        if (double.class.equals(type))
            return Double.class;

        if (float.class.equals(type))
            return Float.class;

        if (boolean.class.equals(type))
            return Boolean.class;

        return type;
    }

    /**
     * Configure the given properties and return the new properties.
     */
    public static String configureDialog(Component owner, String title, 
        Class bean, String properties)
    {
        return configureDialog(owner, title, bean, properties, 
            _loc.get("bean-format"), _loc.get("bean-desc"));
    }

    /**
     * Configure the given properties and return the new properties.
     */
    public static String configureDialog(Component owner, String title, 
        Class bean, String properties, String format, String desc)
    {
        // Each call builds a new instance; getComponent creates the panel before its preferred
        // size is set.
        BeanComponent bc = new BeanComponent(bean, properties, format, desc);
        bc.getComponent().setPreferredSize(new Dimension(400, 200));

        int retVal = JOptionPane.showConfirmDialog(owner, bc.getComponent(),
            title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Only Cancel returns the original string; OK, and closing the dialog, which yields a
        // different return code, both return the edited properties.
        if (JOptionPane.CANCEL_OPTION == retVal)
            return bc._default;
        return bc.getProperties();
    }

    /**
     * Table model over the Attribute list, one row per property; column 0 shows the key and column
     * 1 the value.
     */
    private static class Model extends AbstractTableModel
    {
        /**
         * Left package-visible so the outer class and Table read rows directly.
         */
        List attrs;

        private final BeanComponent outer;

        private Model (final BeanComponent outer)
        {
            this.outer = outer;
            this.attrs = new LinkedList();
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int col)
        {
            switch (col)
            {
                case KEY:
                    return _loc.get("bean-key");
                case VALUE:
                    return _loc.get("bean-value");
                default:
                    throw new IllegalArgumentException();
            }
        }

        public int getRowCount()
        {
            return attrs.size();
        }

        /**
         * Returns false at the first row whose value is null or has an empty string form, such as
         * a freshly added blank row.
         */
        public boolean doValidation()
        {
            Object o;
            for (Iterator i = attrs.iterator(); i.hasNext();)
            {
                o = ((Attribute) i.next()).value;
                if (o == null || IdeUtils.isEmpty(o.toString()))
                    return false;
            }
            return true;
        }

        public Attribute removeRow(int row)
        {
            // The removed row is returned so the caller can put its key back in the combo box.
            Object removed = attrs.remove(row);
            fireTableRowsDeleted(row, row);
            return (Attribute) removed;
        }

        public void addRow(String key, Object value)
        {
            // outer._model is this model. No row is added while any row has no value.
            if (!outer._model.doValidation())
            {
                return;
            }
            
            attrs.add(outer.new Attribute(key, value));
            // The new row is always last, so the insert event covers only index size - 1.
            fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
        }

        public void addRow()
        {
            addRow(null, null);
        }

        public void remove(Attribute attr)
        {
            attrs.remove(attr);
            fireTableRowsDeleted(attrs.size(), attrs.size());
        }

        /**
         * A value cell is editable only after a key is chosen, because the value's renderer and
         * editor depend on that key's property type.
         */
        public boolean isCellEditable(int row, int col)
        {
            if (col == KEY)
                return true;

            Attribute attr = (Attribute) attrs.get(row);
            return attr.key != null;
        }

        public void setValueAt(Object val, int row, int col)
        {
            // Out-of-range rows are ignored, and a null value is stored as an empty string.
            if (row < 0 || row >= attrs.size())
                return;

            Attribute attr = (Attribute) attrs.get(row);
            if (val == null)
                val = "";

            boolean reset = false;
            switch (col)
            {
                case KEY:
                {
                    // Picking a different key, or a first key, resets the value and puts the old
                    // key back in the combo box; choosing the same key again keeps the value.
                    if (attr.key == null || !(attr.key.equals(val)))
                    {
                        reset = true;
                        if (attr.key != null)
                            outer.safeAdd(attr.key);
                    }
                    attr.key = val.toString();
                    // The chosen key leaves the combo box, so it cannot be picked for a second
                    // row.
                    outer._attrs.removeItem(attr.key);
                    outer.checkAddButton();
                    break;
                }
                case VALUE:
                    attr.value = val;
                    break;
            }

            if (reset)
            {
           	// After a key change the value is cleared, except that a boolean property starts at
           	// FALSE, which passes validation and shows an unchecked box.
           	attr.value = null;
                if (Boolean.class.equals(outer.filter
                    ((PropertyDescriptor) outer._props.get(attr.key))))
                    attr.value = Boolean.FALSE;
                // The value cell is refreshed as well, so its renderer switches to the new key's
                // type.
                fireTableCellUpdated(row, VALUE);
            }
            fireTableCellUpdated(row, col);
        }

        public Object getValueAt(int row, int col)
        {
            Attribute attr = (Attribute) attrs.get(row);
            switch (col)
            {
                case KEY:
                    return attr.key;
                case VALUE:
                    return attr.value;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Non-static inner class, so the static Model creates one with outer.new.
     */
    private class Attribute
    {
        String key;
        Object value;

        Attribute(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Picks renderers and editors per row: the key column always uses the shared combo-box pair,
     * the value column one chosen by the row's property type.
     */
    private static class Table extends JTable
    {
        private final BeanComponent outer;

        Table(BeanComponent outer, Model model)
        {
            super(model);
            this.outer = outer;
        }

        public TableCellRenderer getCellRenderer(int row, int col)
        {
            if (col == KEY)
                return outer._renderer;

            Attribute attr = (Attribute) outer._model.attrs.get(row);
            // A row without a key has no type yet, so the plain Object renderer is used.
            if (attr.key == null)
                return getDefaultRenderer(Object.class);
            PropertyDescriptor pd = 
                (PropertyDescriptor) outer._props.get(attr.key);
            // An int property maps to Integer, whose renderer JTable finds through its superclass
            // Number.
            return getDefaultRenderer(outer.filter(pd));
        }

        public TableCellEditor getCellEditor(int row, int col)
        {
            if (col == KEY)
                return outer._attribute;

            Attribute attr = (Attribute) outer._model.attrs.get(row);
            // Likewise, a keyless row gets the generic Object editor.
            if (attr.key == null)
                return getDefaultEditor(Object.class);
            PropertyDescriptor pd = 
                (PropertyDescriptor) outer._props.get(attr.key);
            // The editor comes from the same type mapping, for example a checkbox editor for a
            // boolean property.
            return getDefaultEditor(outer.filter(pd));
        }
    }
}
