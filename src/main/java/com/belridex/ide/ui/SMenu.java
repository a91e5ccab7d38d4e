/*
 * Wraps Swing menu bars, popup menus, submenus and menu items behind one type so a menu tree can
 * be built by label. Each SMenu holds one MenuElement, built by the overridable newElement during
 * construction. addItem and get look up a child by its label string in a per-node map. If the
 * child is absent they create it and attach it to this node's Swing component, then return it so
 * calls can be chained. configure applies the optional mnemonic, accelerator, icon and listener,
 * skipping values equal to INVALID or null. join returns a proxy that passes label, action,
 * visibility and enabled state on to two menus at once.
 */
package com.belridex.ide.ui;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;

/**
 * Collection of necessary functionality from javax.swing.menu classes
 *
 */
public class SMenu {
    /**
     * Sentinel for a mnemonic or accelerator that should be left unset; configure and
     * setAccelerator skip any value equal to it.
     */
    public static final int INVALID = Integer.MIN_VALUE;
    /**
     * Children of this node, keyed by the exact label string passed to addItem or get; getMap
     * creates it on first use, so leaf items never allocate one.
     */
    private Map _subs = null;
    protected MenuElement menu;

    /**
     * newElement is called here, before a subclass's own fields are assigned, so overrides must
     * build the element without reading instance fields; Join sets its children only after this
     * returns.
     */
    protected SMenu(String label) {
        menu = newElement(label);
    }

    private SMenu(String label, int mnemonic, int accel,
        Icon icon, ActionListener action) {
        this(label);
        SMenu.configure(this, mnemonic, accel, icon, action);
    }

    protected MenuElement newElement(String label) {
        return new JMenuItem(label);
    }

    /**
     * @exception IllegalStateException If this menu does not have a popup
     */
    public JPopupMenu getPopup() {
        if (!(menu instanceof JPopupMenu))
            throw new IllegalStateException("! instanceof Pop");
        return (JPopupMenu)menu;
    }

    /**
     * @exception IllegalStateException If this menu does not have a menu bar.
     */
    public JMenuBar getMenuBar() {
        if (!(menu instanceof JMenuBar))
            throw new IllegalStateException("! instanceof Bar");
        return (JMenuBar)menu;
    }

    public JComponent getComponent() {
        return (JComponent)menu.getComponent();
    }

    public JMenuItem getItem() {
        return (JMenuItem)menu;
    }

    private static void configure(SMenu item,
        int mnemonic, int accel, Icon icon, ActionListener action) {
        if (mnemonic != INVALID)
            item.getItem().setMnemonic(mnemonic);
        // The key code is combined with the platform's menu shortcut modifier, so the key code for
        // S becomes Ctrl+S, or its equivalent on platforms with another shortcut key.
        if (accel != INVALID)
            item.getItem().setAccelerator(KeyStroke.getKeyStroke(
                accel, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        if (icon != null)
            item.getItem().setIcon(icon);
        // A listener that is also an Action is installed with setAction and given this item's
        // label as its name when it has none. Any other listener is added with addActionListener,
        // so configuring one item again adds it alongside the earlier listeners.
        if (action != null) {
            if (action instanceof Action) {
                Action a = (Action)action;
                if (a.getValue(Action.NAME) == null)
                    a.putValue(Action.NAME, item.getLabel());
                item.getItem().setAction(a);
            } else {
                item.getItem().addActionListener(action);
            }
        }
    }

    private Map getMap() {
        if (_subs == null)
            _subs = new HashMap();
        return _subs;
    }

    public void setLabel(String name) {
        getItem().setLabel(name);
    }

    public String getLabel() {
        return getItem().getLabel();
    }

    public Action getAction() {
        return getItem().getAction();
    }

    public void setMnemonic(int mnemonic) {
        getItem().setMnemonic(mnemonic);
    }

    /**
     * Passing INVALID leaves the current accelerator in place rather than clearing it.
     */
    public void setAccelerator(int accel) {
        if (accel != INVALID)
            getItem().setAccelerator(KeyStroke.getKeyStroke(
                accel, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    public boolean isEnabled() {
        return getItem().isEnabled();
    }

    public void setEnabled(boolean val) {
        getItem().setEnabled(val);
    }

    /**
     * Visibility goes through the Swing component rather than getItem, so it also works for bars
     * and popups.
     */
    public boolean isVisible() {
        return getComponent().isVisible();
    }

    public void setVisible(boolean visible) {
        getComponent().setVisible(visible);
    }

    /**
     * The result forwards to both menus, and it can itself be joined with a further menu.
     */
    public SMenu join(SMenu other) {
        return new Join(new SMenu[]{ this, other });
    }

    /**
     * Does nothing for a plain item; Sub and Pop override it to add a Swing separator.
     */
    public void addSeparator() {
    }

    public SMenu addItem(Action a) {
        // A non-Integer mnemonic throws ClassCastException. The accelerator must be a KeyStroke,
        // as Swing requires; setAction applies it (an Integer there throws ClassCastException).
        Integer mnem = (Integer)a.getValue(Action.MNEMONIC_KEY);
        Object accelValue = a.getValue(Action.ACCELERATOR_KEY);
        Integer accel = (accelValue instanceof Integer) ? (Integer)accelValue : null;
        // The Action's name becomes both the item label and its key in the child map, so it must
        // be a String.
        String name = (String)a.getValue(Action.NAME);
        return addItem(name,
            (mnem == null) ? INVALID : mnem.intValue(),
            (accel == null) ? INVALID : accel.intValue(),
            (Icon)a.getValue(Action.SMALL_ICON), a);
    }

    public SMenu addItem(String path, ActionListener action) {
        return addItem(path, INVALID, INVALID, null, action);
    }

    public SMenu addItem(String path, int mnemonic, Icon icon, 
        ActionListener action) {
        return addItem(path, mnemonic, INVALID, icon, action);
    }

    public SMenu addItem(String path, int mnemonic, int accel, 
        Icon icon, ActionListener action) {
        // The null check runs before the map lookup, so an existing child is never reconfigured
        // without a listener.
        if (action == null)
            throw new NullPointerException("ActionListener == null");

        // A label that already exists reuses that child and only reconfigures it. Otherwise a new
        // item is created, appended to this node's Swing component and remembered by its label.
        SMenu child = (SMenu)getMap().get(path);
        if (child != null) {
            SMenu.configure(child, mnemonic, accel, icon, action);
            return child;
        }

        child = new SMenu(path, mnemonic, accel, icon, action);
        getComponent().add(child.menu.getComponent());
        getMap().put(path, child);
        return child;
    }

    public SMenu get(String path) {
        return get(path, INVALID);
    }

    public SMenu get(String path, int mnemonic) {
        // Shares the child map with addItem, so a label first added as an item returns that item
        // rather than a submenu; only a new label creates a Sub. The mnemonic is applied to an
        // existing or a new child unless it is INVALID.
        SMenu child = (SMenu)getMap().get(path);
        if (child != null) {
            SMenu.configure(child, mnemonic, INVALID, null, null);
            return child;
        }

        child = new Sub(path, mnemonic);
        getComponent().add(child.menu.getComponent());
        getMap().put(path, child);
        return child;
    }

    /**
     * Sub menu
     *
     */
    public static class Sub extends SMenu {
        public Sub(String label, int mnemonic) {
            super(label, mnemonic, INVALID, null, null);
        }

        /**
         * A JMenu is itself a JMenuItem, so getItem and configure work on submenus as they do on
         * leaves.
         */
        protected MenuElement newElement(String label) {
            return new JMenu(label);
        }

        public void addSeparator() {
            ((JMenu)getItem()).addSeparator();
        }
    }

    /**
     * Menu bar 
     *
     */
    public static class Bar extends SMenu {
        /**
         * The label is ignored, since newElement builds an empty JMenuBar.
         */
        public Bar() {
            super(null);
        }

        protected MenuElement newElement(String label) {
            return new JMenuBar();
        }

        /**
         * Overridden because the inherited versions go through getItem, which casts to JMenuItem,
         * and a JMenuBar is not one. The label and action methods below do nothing or return null
         * for the same reason.
         */
        public boolean isEnabled() {
            return getMenuBar().isEnabled();
        }

        public void setEnabled(boolean val) {
            getMenuBar().setEnabled(val);
        }

        public void setLabel(String name) {
        }

        public String getLabel() {
            return null;
        }

        public Action getAction() {
            return null;
        }
    }

    /**
     * Popup menu
     *
     */
    public static class Pop extends SMenu {
        public Pop() {
            super(null);
        }

        protected MenuElement newElement(String label) {
            return new JPopupMenu();
        }

        /**
         * As in Bar, these bypass getItem because a JPopupMenu is not a JMenuItem.
         */
        public boolean isEnabled() {
            return getPopup().isEnabled();
        }

        public void setEnabled(boolean val) {
            getPopup().setEnabled(val);
        }

        public void addSeparator() {
            getPopup().addSeparator();
        }

        public void setLabel(String name) {
        }

        public String getLabel() {
            return null;
        }

        public Action getAction() {
            return null;
        }
    }

    /**
     * Joining of two menus, child methods proxied onto each
     *
     */
    private static class Join extends SMenu {
        /**
         * Order matters: getLabel and getAction return the first non-null value in this order.
         */
        private SMenu[] _children;

        Join(SMenu[] children) {
            super(null);
            _children = children;
        }

        /**
         * There is no Swing element of its own: menu stays null and getComponent throws, so all
         * behaviour comes from the overrides that loop over the children.
         */
        protected MenuElement newElement(String label) {
            return null;
        }

        public JComponent getComponent() {
            throw new IllegalStateException("joined");
        }

        /**
         * True only when every child is visible; one hidden child makes the joined menu report
         * hidden.
         */
        public boolean isVisible() {
            for (int i = 0; i < _children.length; i++)
                if (!_children[i].isVisible())
                    return false;
            return true;
        }

        public void setLabel(String name) {
            for (int i = 0; i < _children.length; i++)
                _children[i].setLabel(name);
        }

        /**
         * Returns the first non-null label in child order. For a join of a Bar and an item, the
         * Bar returns null, so the item's label is returned.
         */
        public String getLabel() {
            String name = null;
            for (int i = 0; name == null && i < _children.length; i++)
                name = _children[i].getLabel();
            return name;
        }

        public Action getAction() {
            Action action = null;
            for (int i = 0; action == null && i < _children.length; i++)
                action = _children[i].getAction();
            return action;
        }

        public void setVisible(boolean visible) {
            for (int i = 0; i < _children.length; i++)
                _children[i].setVisible(visible);
        }

        /**
         * Enabled only when every child is enabled; setEnabled sets all of them alike.
         */
        public boolean isEnabled() {
            for (int i = 0; i < _children.length; i++)
                if (!_children[i].isEnabled())
                    return false;
            return true;
        }

        public void setEnabled(boolean enable) {
            for (int i = 0; i < _children.length; i++)
                _children[i].setEnabled(enable);
        }
    }
}
