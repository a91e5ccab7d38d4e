/*
 * An editable combo box that lists a plugin value's aliases and colours its text editor as the
 * user types, to show whether the text names a class that can be loaded. The constructor registers
 * the box as a listener on the editor's document, so every edit re-runs the check. The check asks
 * the plugin value to unalias the text and then loads the result through the given class loader
 * without initializing it. Selections are reported as plain strings: an alias entry yields its
 * alias, and anything else yields its toString. A main method builds a sample box with three
 * aliases and prints the chosen value.
 */
package com.belridex.ide.ui;

import com.belridex.conf.PluginValue;
import com.belridex.conf.Value;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import serp.util.Localizer;

/**
 * Specialized combo box for selecting a class from a set of aliases,
 * but also supports custom values that may or may not contain a 
 * valid alias or a valid class name.
 * 
 */
public class PluginComboBox
    extends JComboBox
    implements Validator, DocumentListener
{
    /**
     * The Class object for this class is cached in a static field and loaded by name on first use,
     * then used to find the package's localized messages.
     */
    private static Localizer _loc =
        Localizer.forPackage(PluginComboBox.comboBoxClass == null ?
            (PluginComboBox.comboBoxClass =
                loadClass("com.belridex.ide.ui.PluginComboBox")) :
            PluginComboBox.comboBoxClass);

    /**
     * Used to test whether a typed class name can be loaded.
     */
    private ClassLoader _loader = null;
    /**
     * Supplies the alias list and the alias-to-class mapping; when null, no items are added and
     * every text counts as valid.
     */
    private Value _plugin = null;
    /**
     * Stays null if the editor component is not a text component, which turns the colouring off.
     */
    private JTextComponent _text = null;

    private static Color VALID = IdeConstants.VALID_COLOR;
    private static Color INVALID = IdeConstants.INVALID_COLOR;

    /**
     * The box is made editable first so the editor component fetched next is the text field that
     * is used. The listener is attached before items are added and the value is selected, so any
     * text the editor receives from those steps is checked as well.
     */
    public PluginComboBox(String value, Value plugin, ClassLoader loader) {
        setEditable(true);
        _loader = loader;
        _plugin = plugin;
        Component c = getEditor().getEditorComponent();
        if (c instanceof JTextComponent) {
            _text = (JTextComponent) c;
            _text.getDocument().addDocumentListener(this);
        }
        addDefaults();
        setSelectedItem(value);
    }

    /**
     * The model's selection is read through super to avoid the override below. An Item yields only
     * its alias, so choosing the entry shown as "double (java.lang.Double)" returns "double"; null
     * stays null.
     */
    public String getValue() {
        Object o = super.getSelectedItem();
        if (o instanceof Item)
            return ((Item) o).alias;
        return (o == null) ? null : o.toString();
    }

    /**
     * Overridden so that every caller gets the string form rather than an Item, including a
     * DefaultCellEditor wrapping this box, which reads getSelectedItem as its cell value.
     */
    public Object getSelectedItem() {
        return getValue();
    }

    /**
     * Overriden to format items appropriately.
     */
    public void configureEditor(ComboBoxEditor editor, Object o) {
        // The list shows an Item as "alias (class)", but the editor receives only the alias, so
        // the text the user edits matches what getValue returns.
        if (o instanceof Item)
            editor.setItem(((Item) o).alias);
        else
            editor.setItem(o);
    }

    /**
     * Does nothing; validation is handled by listening to the 
     * text field itself.
     */
    public void doValidation() { 
    }

    /**
     * Colors the text according to whether it names a loadable plugin class.
     */
    private boolean checkText() {
        // Without a text field or a plugin value there is nothing to check, so the text is
        // reported as valid and left uncoloured.
        if (_text != null && _plugin != null) {
            boolean valid = false;
            String clsName;
            // Null, empty or whitespace-only text counts as valid.
            if (_text.getText() != null
                && !"".equals(_text.getText().trim())) {
                // The plugin value is asked for the class name behind the typed text.
                clsName = _plugin.unalias(_text.getText());
                try {
                    // An empty unaliased name skips loading and still counts as valid.
                    if (!IdeUtils.isEmpty(clsName)) {
                        // Passing false for initialization means the check does not run the
                        // class's static initializers; only ClassNotFoundException marks the text
                        // invalid.
                        Class.forName(clsName, false, _loader);
                    }
                    valid = true;
                } catch (ClassNotFoundException cnfe) {
                    valid = false;
                }
            } else {
                valid = true;
            }

            if (valid)
                _text.setForeground(VALID);
            else
                _text.setForeground(INVALID);

            return valid;
        } else
            return true;
    }

    /**
     * The alias array holds flattened pairs: an alias at each even index and its class name at the
     * next index, so the array must have even length. For example, {"integer",
     * "java.lang.Integer"} adds one Item that is listed as "integer (java.lang.Integer)".
     */
    private void addDefaults() {
        if (_plugin == null) {
            return;
        }
        String[] aliases = (_plugin).getAliases();
        for (int i = 0; i < aliases.length; i += 2)
            addItem(new Item(aliases[i], aliases[i + 1]));
    }

    /**
     * All three document callbacks re-run the same check, so the colour follows each insert,
     * removal or attribute change.
     */
    public void insertUpdate(DocumentEvent de) {
        checkText();
    }

    public void changedUpdate(DocumentEvent de) {
        checkText();
    }

    public void removeUpdate(DocumentEvent de) {
        checkText();
    }

    public static void main(String[] args) {
        Value value = new PluginValue("foo");
        value.setDefault("goo");
        value.setAliases(new String[]{
            "integer", (integerClass == null ? 
                (integerClass = loadClass("java.lang.Integer")) : 
                integerClass).getName(),
            "double", (doubleClass == null ? 
                (doubleClass = loadClass("java.lang.Double")) : 
                doubleClass).getName(),
            "number", (numberClass == null ? 
                (numberClass = loadClass("java.lang.Number")) : 
                numberClass).getName()
        });

        // The class loader of this class resolves the alias targets, which are all core classes
        // here.
        PluginComboBox box = 
            new PluginComboBox("double", value,
                (comboBoxClass == null ?
                    (comboBoxClass =
                        loadClass("com.belridex.ide.ui.PluginComboBox")) :
                    comboBoxClass).getClassLoader());
        // The dialog blocks until it is closed; then the selected value is printed and the JVM
        // exits.
        JOptionPane.showConfirmDialog(null, box);
        System.out.println("Value:" + box.getValue());
        System.exit(0);
    }

    /**
     * Pairs an alias with its class name. equals compares two Items by alias only. Against any
     * other object, it matches when that object equals the display text, the alias or the class
     * name.
     */
    private static class Item {
        String alias;
        String value;

        Item(String alias, String value) {
            this.alias = alias;
            this.value = value;
        }

        public String toString() {
            return alias + " (" + value + ")";
        }

        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o instanceof Item)
                return alias.equals(((Item) o).alias);
            if (toString().equals(o))
                return true;
            if (alias != null && value != null)
                return alias.equals(o) || value.equals(o);
            return o == null;
        }
    }

    private static class Foo {
        public void setFoo(String value) {
        }

        public String getFoo() {
            return "Foo";
        }
    }

    static Class integerClass;
    static Class doubleClass;
    static Class numberClass;
    static Class comboBoxClass;

    /**
     * Loads a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, an
     * unchecked Error, so the static initializers and expressions that call it need no
     * checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
