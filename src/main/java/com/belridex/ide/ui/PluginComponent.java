/*
 * A table editor for one plugin entry or a list of them, where each row holds an aliased class
 * name and a properties string. Single mode shows one row with no header, scroll bars or buttons.
 * List mode shows three scrolling rows plus add and remove buttons. Class cells are drawn by a
 * shared combo renderer over the alias keys and edited with a PluginComboBox. Properties cells
 * open a bean dialog when the row's class loads, and a plain text editor otherwise. Every cell
 * edit passes through Model.setValueAt, which notifies registered action listeners with getString,
 * the rows joined as alias(props) and separated by commas.
 */
package com.belridex.ide.ui;

import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.Value;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import serp.util.Localizer;

/**
 * Component to allow user to edit a list of plugin objects.  This component
 * has two modes:  single, where it works with a single component, and list
 * mode, where it works with a list.
 *
 */
public class PluginComponent
    extends JComponent
{
    /**
     * The Class object for this component is cached in a static field and loaded by name on first
     * use, and the localizer is taken from its package.
     */
    final static Localizer _loc = Localizer.forPackage(
        PluginComponent.componentClass == null ? 
            (PluginComponent.componentClass =
            loadClass("com.belridex.ide.ui.PluginComponent")) :
            PluginComponent.componentClass);

    /**
     * Placeholder text drawn in properties cells that are empty.
     */
    private final static String _none = _loc.get("plugin-noprops");
    /**
     * Lowered bevel drawn around properties cells in single mode only, shared by every renderer
     * and editor component.
     */
    private final static Border _singleBorder = 
        BorderFactory.createBevelBorder(BevelBorder.LOWERED);

    /**
     * Column indices used by the model, the renderers and the editors.
     */
    private final static int CLASS = 0;
    private final static int PROPS = 1;

    private JTable _table;
    private JButton _add;
    private JButton _remove;
    /**
     * Set only by the single-value constructor; it decides the layout, the buttons, the header and
     * the borders.
     */
    private boolean _single = false;
    private ClassLoader _loader;
    private ComboBoxTableCellRenderer _renderer;
    private Value _plugin;
    private Model _model;
    private TableCellEditor _classEditor;
    private TableCellEditor _propertiesEditor;

    /**
     * Constructor for single mode.
     */
    public PluginComponent(PluginValue plugin, ClassLoader loader) {
        // These fields are set before init because init reads all three.
        _single = true;
        _plugin = plugin;
        _loader = loader;
        init(new String[]{plugin.getClassName()}, 
            new String[]{plugin.getProperties()});
    }

    /**
     * Constructor.
     */
    public PluginComponent(PluginListValue plugin, ClassLoader loader) {
        // The class and property arrays are parallel: init reads props[i] for each class index, so
        // props must be at least as long as classes.
        _plugin = plugin;
        _loader = loader;
        String[] classes = plugin.getClassNames();
        String[] props = plugin.getProperties();
        init(classes, props);
    }

    /**
     * Get the string for this value: the comma-separated aliased class
     * names of all rows, each followed by its properties in parentheses.
     */
    public String getString() {
        // Rows without a class are skipped, and rows with empty properties get no parentheses. For
        // example, rows (integer, x=1), (null, y) and (double, empty) give the alias of "integer"
        // followed by "(x=1)", then a comma, then the alias of "double".
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        Plugin plugin;
        for (Iterator iterator = _model.values.iterator(); 
            iterator.hasNext();) {
            plugin = (Plugin) iterator.next();
            if (plugin.cls == null)
                continue;

            // The comma goes before every entry except the first one written, so skipped rows
            // leave no stray comma.
            if (first) 
                first = false;
            else
                buf.append(',');

            buf.append(_plugin.alias(plugin.cls));
            if (IdeUtils.isEmpty(plugin.props))
                continue;
            buf.append('(');
            buf.append(plugin.props);
            buf.append(')');
        }
        return buf.toString();
    }

    /**
     * Perform initialization.
     */
    private void init(String[] classes, String[] props) {
        // Only the alias half of each alias/class pair is kept: a 12-element alias array gives 6
        // keys for the class column's combo renderer.
        String[] aliases = _plugin.getAliases();
        String[] keys = new String[aliases.length / 2];
        for (int i = 0; i < aliases.length; i += 2)
            keys[i / 2] = aliases[i];

        _renderer = new ComboBoxTableCellRenderer(keys, true, true);
        // The combo's starting value is the String class's name; while a cell is being edited, the
        // cell editor selects that cell's value instead.
        _classEditor = new DefaultCellEditor(
            new PluginComboBox((stringClass == null ? 
                (stringClass = loadClass("java.lang.String")) : stringClass).getName(),
                _plugin, _loader));

        // The scroll pane takes column 1 and rows 1 to 3 and absorbs all spare space; in list mode
        // the buttons later go in column 2.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.fill = GridBagConstraints.BOTH;

        // The model must exist before the table; both keep this component as owner so they can
        // reach the row list and shared settings.
        _model = new Model(this);
        _table = new Table(this, _model);
        // Rows are as tall as the combo renderer wants, so class cells are not clipped.
        _table.setRowHeight(_renderer.getPreferredSize().height);

        JScrollPane scroll;
        // Single mode shows exactly one row, with no scroll bars, border or header.
        if (_single) {
            scroll = new JScrollPane(_table, 
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            IdeUtils.setTableScroll(_table, 1);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            _table.setTableHeader(null);
        } else {
            scroll = new JScrollPane(_table, 
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            // List mode keeps three rows visible and scrolls vertically when there are more.
            IdeUtils.setTableScroll(_table, 3);
        }
        add(scroll, gbc);

        // The same constraints are reused for the buttons: one row high, no extra space, stretched
        // only horizontally, with add in row 1 and remove in row 2.
        if (!_single) {
            gbc.gridheight = 1;
            gbc.gridx = 2;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            _add = new JButton(IdeConstants.ADD);
            add(_add, gbc);

            gbc.gridy = 2;
            _remove = new JButton(IdeConstants.REMOVE);
            add(_remove, gbc);

            installListeners();
        }

        // Rows are added after the table exists, so its insert events reach the table. Class names
        // are stored in aliased form and paired with the property string at the same index.
        for (int i = 0; i < classes.length; i++)
            _model.addRow(_plugin.alias(classes[i]), props[i]);

        // The properties editor is created last because its constructor reads the table's
        // foreground and font.
        _propertiesEditor = new PropertiesEditor(this);
    }

    /**
     * Install listeners on the add and remove buttons.
     */
    private void installListeners() {
        _add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // A new row has no class and no properties; getString skips it until a class is
                // entered.
                _model.addRow(null, null);
            }
        });
        _remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The row removed is the selection anchor; if that index is -1 or outside the
                // list, removeRow changes nothing.
                int row = _table.getSelectionModel().getAnchorSelectionIndex();
                _model.removeRow(row);
            }
        });
    }

    /**
     * Unaliases the given name, and loads it.
     */
    private Class unalias(String name) {
        // Any exception while loading gives null. Callers treat null as "no bean class" and fall
        // back to plain text editing.
        String cls = _plugin.unalias(name);
        try { return Class.forName(cls, false, _loader); }
        catch (Exception e) { return null; }
    }

    /**
     * Sets the font on the subcomponents as well.
     */
    public void setFont(Font font) {
        // The header and the buttons exist only in list mode, since single mode removed the header
        // and never created the buttons.
        _table.setFont(font);
        if (!_single) {
            _add.setFont(font);
            _remove.setFont(font);
            _table.getTableHeader().setFont(font);
        }
        super.setFont(font);
    }

    /**
     * Listeners are kept in JComponent's listener list under the ActionListener class.
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add((actionListenerClass == null ? 
            (actionListenerClass = loadClass("java.awt.event.ActionListener")) : 
            actionListenerClass), listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove((actionListenerClass == null ? 
            (actionListenerClass = loadClass("java.awt.event.ActionListener")) : 
            actionListenerClass), listener);
    }

    /**
     * The event is created only when at least one listener exists, so getString is not computed
     * otherwise; all listeners share that one event.
     */
    private void fireActionEvent() {
        ActionEvent ae = null;
        EventListener[] listeners = listenerList.getListeners((actionListenerClass == null ? 
            (actionListenerClass = loadClass("java.awt.event.ActionListener")) : 
            actionListenerClass));
        for (int i = 0; i < listeners.length; i++) {
            if (ae == null)
                ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    getString());
            ((ActionListener) listeners[i]).actionPerformed(ae);
        }
    }

    public static void main(String[] args) {
        PluginValue value = 
            new PluginValue("foo");
        value.setDefault("goo");
        // The "false" alias is paired with a null class name, and it is also the value set below.
        value.setAliases(new String[]{"false", null, 
            "integer", (integerClass == null ? 
                (integerClass = loadClass("java.lang.Integer")) : 
                integerClass).getName(),
            "double", (doubleClass == null ? 
                (doubleClass = loadClass("java.lang.Double")) : 
                doubleClass).getName(),
            "number", (numberClass == null ? 
                (numberClass = loadClass("java.lang.Number")) : 
                numberClass).getName(),
            "float", (floatClass == null ? 
                (floatClass = loadClass("java.lang.Float")) : 
                floatClass).getName(),
            "string", (stringClass == null ? 
                (stringClass = loadClass("java.lang.String")) : 
                stringClass).getName()
        });
        value.setString("false");

        // The class loader of PluginComboBox is used to resolve the aliased core classes.
        PluginComponent component =
            new PluginComponent(value,
                (comboBoxClass == null ?
                (comboBoxClass =
                    loadClass("com.belridex.ide.ui.PluginComboBox")) :
                    comboBoxClass).getClassLoader());
        JOptionPane.showConfirmDialog(null, component);
        System.out.println("Props;" + component.getString());
        System.exit(0);
    }

    // for bean cell editor.
    static class PropertiesEditor
        extends DefaultCellEditor
    {
        /**
         * value is the properties string being edited, and bean is the row's loaded class, or
         * null.
         */
        String value;
        JButton button;
        Class bean;

        final PluginComponent owner;

        public PropertiesEditor(final PluginComponent owner) {
            // The text field given to super is never shown, because the button replaces it as the
            // editor component.
            super(new JTextField()); // don't care;
            this.owner = owner;
            button = new JButton();
            button.setForeground(owner._table.getForeground());
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setFont(owner._table.getFont());
            editorComponent = button;
            // One click starts editing and shows the button, which opens the dialog when pressed.
            setClickCountToStart(1);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Without a loadable class there is no bean to edit, so no dialog opens.
                    if (bean == null)
                        return;
                    // When the dialog reports new properties, the editor stores them and stops
                    // editing, so the table reads getCellEditorValue and writes it through
                    // Model.setValueAt.
                    BeanEditor.openDialog(bean, value, owner._loader,
                            new BeanListener() {
                        public void propertiesChanged(String value) {
                            PropertiesEditor.this.value = value;
                            fireEditingStopped();
                        }
                    });
                }
            });
        }

        public Object getCellEditorValue() {
            return value;
        }

        /**
         * Each time editing starts, the button shows the current properties, value keeps them, and
         * the bean class is looked up again from the same row's class cell.
         */
        public Component getTableCellEditorComponent(JTable table,
            Object value, boolean selected, int row, int col) {
            ((JButton) editorComponent).setText(value == null ? null
                : value.toString());
            this.value = (String) value;
            bean = owner.unalias(table.getValueAt(row, CLASS).toString());
            return editorComponent;
        }
    }

    /**
     * A JTable that adds per-cell fonts, borders, placeholder text, validity colouring and
     * column-specific editors, using the owner's row list and shared renderer.
     */
    private static class Table
        extends JTable
    {
        final PluginComponent owner;

        Table(PluginComponent owner, Model model) {
            super(model);
            this.owner = owner;
        }

        public Component prepareRenderer(TableCellRenderer renderer, 
            int row, int col) {
            // The class column uses the normal rendering and only applies the table font.
            if (col != PROPS) {
                Component c =
                    super.prepareRenderer(renderer, row, col);
                c.setFont(getFont());
                return c;
            }

            Plugin plugin = (Plugin) owner._model.values.get(row);
            // Properties with text render normally, adding the bevel border in single mode.
            if (!IdeUtils.isEmpty(plugin.props)) {
                Component c =
                    super.prepareRenderer(renderer, row, col);
                if (owner._single && c instanceof JComponent)
                    ((JComponent) c).setBorder(owner._singleBorder);
                return c;
            }

            // Empty properties are drawn with the placeholder text instead of the empty value.
            // Selection and focus are worked out as JTable does: the cell holds focus only when it
            // is the anchor row and column and the table has focus.
            boolean selected = isCellSelected(row, col);
            boolean rowFocus =  selectionModel.getAnchorSelectionIndex() == row;
            boolean colFocus = columnModel.getSelectionModel().
                getAnchorSelectionIndex() == col;
            boolean focus = rowFocus && colFocus && hasFocus();
            Component c = renderer.getTableCellRendererComponent(this, owner._none,
                selected, focus, row, col);
            if (owner._single && c instanceof JComponent)
                ((JComponent) c).setBorder(owner._singleBorder);
            c.setFont(getFont());
            return c;
        }

        /**
         * Properties cells use the default renderer. Class cells always use the one shared combo
         * renderer. Because it is shared, its text colour is reset on every call, just before the
         * cell is painted, by loading the row's unaliased class. As in PluginComboBox, an empty
         * name counts as valid.
         */
        public TableCellRenderer getCellRenderer(int row, int col) {
            if (col == PROPS)
                return super.getCellRenderer(row, col);

            Plugin plugin = (Plugin) owner._model.values.get(row);
            JTextComponent text = (JTextComponent) 
                owner._renderer.getEditor().getEditorComponent();
            String cls = owner._plugin.unalias(plugin.cls);
            try { 
                if (!IdeUtils.isEmpty(cls)) {
                    Class.forName(cls, false, owner._loader);
                }
                text.setForeground(IdeConstants.VALID_COLOR); 
            }
            catch (Exception e) { 
                text.setForeground(IdeConstants.INVALID_COLOR); 
            }
            return owner._renderer;
        }

        /**
         * Editors get the table font, and properties editors also get the bevel border in single
         * mode.
         */
        public Component prepareEditor(TableCellEditor editor, int row,
            int col) {
            Component c = super.prepareEditor(editor, row, col);
            c.setFont(getFont());
            if (col == PROPS && owner._single && c instanceof JComponent)
                ((JComponent) c).setBorder(owner._singleBorder);
            return c;
        }

        /**
         * A properties cell opens the bean editor only when the row's class loads; otherwise it
         * gets the table's default editor. Class cells always use the PluginComboBox editor.
         */
        public TableCellEditor getCellEditor(int row, int col) {
            Plugin plugin = (Plugin) owner._model.values.get(row);
            if (col == PROPS) {
                if (owner.unalias(plugin.cls) == null)
                    return super.getCellEditor(row, col);
                else
                    return owner._propertiesEditor;
            }
            return owner._classEditor;
        }
    }

    private static class Model
        extends AbstractTableModel
    {
        /**
         * Holds Plugin rows in display order; the table, the renderers and getString all index
         * into it.
         */
        private List values;
        private final PluginComponent owner;

        private Model(PluginComponent owner) {
            this.owner = owner;
            values = new LinkedList();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int col) {
            if (col == CLASS)
                return _loc.get("plugin-class");
            return _loc.get("plugin-props");
        }

        public int getRowCount() {
            return values.size();
        }

        /**
         * An out-of-range index returns null and fires no event.
         */
        public Plugin removeRow(int row) {
            if (row < 0 || row >= values.size())
                return null;
            Plugin p = (Plugin) values.remove(row);
            fireTableRowsDeleted(row, row);
            return p;
        }

        public void addRow(String cls, String props) {
            // Plugin is an inner class of the component, so it is created through the owner.
            values.add(owner.new Plugin(cls, props));
            fireTableRowsInserted(values.size() - 1, values.size() - 1);
        }

        /**
         * Every cell is editable; getCellEditor picks the editor for each column.
         */
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        public Object getValueAt(int row, int col) {
            Plugin plugin = (Plugin) values.get(row);
            if (CLASS == col)
                return plugin.cls;
            return plugin.props;
        }

        /**
         * Values are stored as strings or null. The cell update is fired first, then the action
         * event, so listeners see the new getString.
         */
        public void setValueAt(Object val, int row, int col) {
            Plugin plugin = (Plugin) values.get(row);
            if (CLASS == col)
                plugin.cls = (val == null) ? null : val.toString();
            else
                plugin.props = (val == null) ? null : val.toString();
            fireTableCellUpdated(row, col);
            owner.fireActionEvent();
        }
    }

    /**
     * One table row: cls holds the aliased class name, or null for a new row, and props may be
     * null or empty.
     */
    private class Plugin
    {
        String cls;
        String props;

        Plugin(String cls, String props) {
            this.cls = cls;
            this.props = props;
        }
    }

    static Class componentClass;
    static Class stringClass;
    static Class actionListenerClass;
    static Class integerClass;
    static Class doubleClass;
    static Class numberClass;
    static Class floatClass;
    static Class comboBoxClass;

    /**
     * Loads a class by name and rethrows ClassNotFoundException as the unchecked
     * NoClassDefFoundError, so the static initializers and expressions that call it need no
     * checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    private static class Foo {
        public void setFoo(String value) {
        }

        public String getFoo() {
            return "Foo";
        }
    }
}
