package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.FontFactory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import serp.util.Localizer;

/**
 * Simple abstract class for providing a choice among one of a selection
 * of values. The selection is made via a {@link ComboValueBox}, and the
 * selected code is used as the result of the selection.
 *
 */
public abstract class ComboValueComponent
    implements ItemListener {

    private static final Localizer _loc = Localizer.forPackage
        (ComboValueComponent.class);

    private GridPanel _panel;
    private ComboValueBox _box;
    private JTextArea _desc;
    private String _default;

    public ComboValueComponent() {
        this(null);
    }

    public ComboValueComponent(String dflt) {
        _default = dflt;
    }

    /**
     * Get the gui panel, initializing if necessary.
     */
    public JComponent getComponent() {
        if (_panel == null)
            init();
        return _panel;
    }

    /**
     * Return the code associated with the user's selection.
     */
    public String getCodeValue() {
        // The box exists only after getComponent has run init, which is lazy.
        if (_panel == null)
            throw new IllegalStateException("<init>");
        return (String) _box.getCode();
    }

    private void init() {
        _panel = new GridPanel();
        GridBagConstraints gbc = _panel.gbc;
        gbc.insets = new Insets(10, 5, 10, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.ipady = 10;

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        _panel.add(new JLabel(getLabel()));

        gbc.gridx = 2;
        _box = new ComboValueBox(getValues(), _default);
        _box.addItemListener(this);
        _panel.add(_box);

        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        _desc = new JTextArea(5, 30);
        _desc.setBorder(BorderFactory.createTitledBorder(IdeConstants.DESC));
        _desc.setEditable(false);
        _desc.setFont(FontFactory.boldBig());
        _desc.setLineWrap(true);
        _desc.setWrapStyleWord(true);
        _desc.setBackground(_panel.getBackground());
        _panel.add(_desc);
        // Fills the description area for the first selection, which fires no item event.
        checkCombo();
    }

    private void checkCombo() {
        String code = (String) _box.getCode();
        _desc.setText(this.getDescription(code));
        // The caret goes back to the top so long descriptions open at their start, not at the end
        // of the text.
        _desc.setCaretPosition(0);
    }

    /**
     * Construct the label for the combo box.
     */
    protected abstract String getLabel();

    /**
     * Construct the description for the given code returned by the user.
     */
    protected abstract String getDescription(String code);

    /**
     * Return code-description pairs for the combo box.
     */
    protected abstract Object[][] getValues();

    public void itemStateChanged(ItemEvent ie) {
        checkCombo();
    }

    /**
     * Utility method for prompting the user to select one of the given code
     * choices via a dialog. Returns <code>null</code> if the user cancels.
     *
     * @param owner the component over which to display the dialog
     * @param title the title of the dialog
     * @param label the label for the combo box
     * @param defaultId the default combo selection
     * @param values the code-description pairs
     * @param loc the localizer to use when requesting descriptions
     * @param prefix the prefix to prepend to a code when looking up
     *               descriptions
     * @param postfix the postfix to add text in order to load up descriptions,
     *               usually <code>-desc</code>
     */
    public static String selectByDialog(Component owner, String title,
        String label, String defaultId, String[][] values, Localizer loc,
        String prefix, String postfix) {
        return selectByDialog(owner, title, label, defaultId, values,
            new LocalizerDescriptor(loc, prefix, postfix));
    }

    /**
     * Utility method for prompting the user to select one of the given code
     * choices via a dialog. Returns <code>null</code> if the user cancels.
     *
     * @param owner the component over which to display the dialog
     * @param title the title of the dialog
     * @param label the label for the combo box
     * @param defaultId the default combo selection
     * @param values the code-description pairs
     * @param desc the descriptor to use to look up code descriptions
     */
    public static String selectByDialog(Component owner, String title,
        final String label, final String defaultId, final String[][] values,
        final Descriptor desc) {


        // Anonymous subclass that gets label, values and descriptions from the arguments; the
        // default code is passed to the ComboValueBox as the first selection.
        ComboValueComponent sel = new ComboValueComponent(defaultId) {
            public String getLabel() { return label; }
            public Object[][] getValues() { return values; }
            public String getDescription(String code) {
                return desc.getDescription(code); } };

        JOptionPane pane = new JOptionPane(sel.getComponent(),
            JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // The dialog is modal, so getValue is read only after the user closes it.
        pane.createDialog(owner, title).show();

        Object val = pane.getValue();
        // Null means the dialog was closed without a button. CANCEL_OPTION comes back boxed as an
        // Integer, so it is compared through equals.
        if (val == null || new Integer(JOptionPane.CANCEL_OPTION).equals(val))
            return null;
        // Reading the selection after the dialog has closed is safe because getComponent already
        // built the panel.
        return sel.getCodeValue();
    }

    /**
     * Provides descriptions for code identifiers.
     */
    public static interface Descriptor {

        /**
         * Return the description for the given code.
         */
        public String getDescription(String code);
    }

    /**
     * Look up an i18n description for a code. Assuming all the codes begin
     * with the prefix <code>my-code</code> and end with <code>-desc</code>,
     * passing the localizer for the current package, and "my-code" for the
     * prefix and "-desc" for the postfix would return the proper descriptions.
     */
    public static class LocalizerDescriptor
        implements Descriptor {

        private Localizer _loc;
        private String _pre;
        private String _post;

        public LocalizerDescriptor(Localizer loc, String prefix,
            String postfix) {
            _loc = loc;
            _pre = prefix;
            _post = postfix;
        }

        public String getDescription(String code) {
            // Key is prefix + code + postfix; for example prefix "my-code", code "x" and postfix
            // "-desc" look up "my-codex-desc".
            return _loc.get(_pre + code + _post);
        }
    }
}
