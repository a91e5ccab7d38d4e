/*
 * Tracks a single dirty flag for a form and notifies listeners when it is set. manage passes a
 * component to the registered ManagerFactory objects until one recognises it. That factory
 * attaches a Swing listener whose callbacks mark the adapter dirty through setDirty, which calls
 * dirtyChanged on each DirtyListener with the owner as the source. Each adapter starts with the
 * shared default factories, and factories can be added or removed per adapter. While managing is
 * switched off, setDirty leaves both the flag and the listeners untouched.
 */
package com.belridex.ide.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A dirty manager that automatically registers component listeners
 * and handles {@link Dirty} components
 *
 */
public class DirtyAdapter implements Dirty {
    private static Collection _defaults = null;
    private boolean _dirty = false;
    /**
     * When false, setDirty ignores every call, whether it comes from a caller or from an installed
     * listener.
     */
    private boolean _manage;
    private final Collection _listeners = new HashSet();
    /**
     * Factories tried by manage. This is a HashSet, so the order from getDefaults is not kept when
     * they are tried.
     */
    private final Collection _managers = new HashSet();
    /**
     * Object reported to listeners as the source; it is this adapter itself for the no-argument
     * constructor.
     */
    private final Dirty _owner;

    public DirtyAdapter() {
        _owner = this;
        _managers.addAll(getDefaults());
        _manage = true;
    }

    public DirtyAdapter(Dirty owner) {
        this(owner, true);
    }

    /**
     * startManage false creates the adapter with setDirty ignored until setManage(true) is called.
     */
    public DirtyAdapter(Dirty owner, boolean startManage) {
        _owner = owner;
        _managers.addAll(getDefaults());
        _manage = startManage;
    }

    public synchronized boolean isManaging() {
        return _manage;
    }

    public synchronized void setManage(boolean val) {
        _manage = val;
    }

    public void setDirty(boolean dirty) {
        setDirty(dirty, true);
    }

    /**
     * Sets the flag and notifies even when the value is unchanged, so each keystroke in a managed
     * text field fires the listeners again.
     */
    public synchronized void setDirty(boolean dirty, boolean fireEvent) {
        if (!_manage) return;

        _dirty = dirty;
        if (fireEvent)
            fireDirtyEvent();
    }

    /**
     * Stops at the first factory that accepts the component and returns false if none does,
     * leaving it unwatched. Calling it twice on one component installs a second listener.
     */
    public boolean manage(Object component) {
        for (Iterator i = _managers.iterator(); i.hasNext();)
            if (((ManagerFactory)i.next()).install(this, component))
                return true;
        return false;
    }

    protected void fireDirtyEvent() {
        // Listeners are called on a copy of the set, so a listener may add or remove a
        // listener from inside the callback.
        synchronized (_listeners) {
            for (Iterator i = new LinkedList(_listeners).iterator(); i.hasNext();)
                ((DirtyListener)i.next()).dirtyChanged(_owner);
        }
    }

    public void addFactory(ManagerFactory factory) {
        _managers.add(factory);
    }

    public void removeFactory(ManagerFactory factory) {
        _managers.remove(factory);
    }

    public void addDirtyListener(DirtyListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    public void removeDirtyListener(DirtyListener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    public boolean isDirty() {
        return _dirty;
    }

    /**
     * Built once and shared by every adapter. Each adapter copies the factories into its own set,
     * so addFactory and removeFactory on one adapter do not affect the others.
     */
    private static synchronized Collection getDefaults() {
        if (_defaults == null) {
            Collection defaults = new LinkedList();
            defaults.add(new DelegateFactory());
            defaults.add(new TableModelFactory());
            defaults.add(new JTableFactory());
            defaults.add(new AbstractButtonFactory());
            defaults.add(new JTextComponentFactory());
            defaults.add(new JComboBoxFactory());
            _defaults = defaults;
        }
        return _defaults;
    }

    public static interface ManagerFactory {
        public boolean install(DirtyAdapter adapter, Object component);
    }

    /**
     * Base for the installed listeners: it turns a Swing callback into a setDirty call on the
     * adapter it was created for.
     */
    public static abstract class Manager {
        private DirtyAdapter _adapter;

        public Manager(DirtyAdapter adapter) {
            _adapter = adapter;
        }

        protected void makeDirty() {
            setDirty(true);
        }

        protected void setDirty(boolean dirty) {
            _adapter.setDirty(dirty);
        }
    }

    public static class DelegateFactory implements ManagerFactory {
        private class ManagerImpl extends Manager implements DirtyListener {
            ManagerImpl(DirtyAdapter adapter) {
                super(adapter);
            }

            /**
             * Only a change to dirty is passed on; a delegate turning clean leaves this adapter's
             * flag as it is.
             */
            public void dirtyChanged(Dirty dirty) {
                if (dirty.isDirty())
                    setDirty(dirty.isDirty());
            }
        }

        public boolean install(DirtyAdapter adapter, Object component) {
            if (!(component instanceof Dirty))
                return false;
            ((Dirty)component).addDirtyListener(new ManagerImpl(adapter));
            return true;
        }
    }

    public static class TableModelFactory implements ManagerFactory {
        private class ManagerImpl extends Manager
            implements TableModelListener {

            ManagerImpl(DirtyAdapter adapter) {
                super(adapter);
            }

            public void tableChanged(TableModelEvent te) {
                makeDirty();
            }
        }

        public boolean install(DirtyAdapter adapter, Object component) {
            if (!(component instanceof TableModel))
                return false;
            ((TableModel)component).addTableModelListener(
                new ManagerImpl(adapter));
            return true;
        }
    }

    public static class JTableFactory extends TableModelFactory {
        /**
         * Watches the model the table has at install time; a model set on the table later is not
         * watched.
         */
        public boolean install(DirtyAdapter adapter, Object component) {
            if (!(component instanceof JTable))
                return false;
            return super.install(adapter, ((JTable)component).getModel());
        }
    }

    public static class AbstractButtonFactory implements ManagerFactory {
        private class ManagerImpl extends Manager implements ActionListener {
            ManagerImpl(DirtyAdapter adapter) {
                super(adapter);
            }

            public void actionPerformed(ActionEvent ae) {
                makeDirty();
            }
        }

        public boolean install(DirtyAdapter adapter, Object component) {
            if (!(component instanceof AbstractButton))
                return false;
            ((AbstractButton)component).addActionListener(
                new ManagerImpl(adapter));
            return true;
        }
    }

    public static class JTextComponentFactory implements ManagerFactory {
        private class ManagerImpl extends Manager
            implements DocumentListener {

            ManagerImpl(DirtyAdapter adapter) {
                super(adapter);
            }

            public void insertUpdate(DocumentEvent de) {
                makeDirty();
            }

            public void removeUpdate(DocumentEvent de) {
                makeDirty();
            }

            public void changedUpdate(DocumentEvent de) {
                makeDirty();
            }
        }

        public boolean install(DirtyAdapter adapter, Object component) {
            if (!(component instanceof JTextComponent))
                return false;
            // Listens on the document present at install time; a document set on the component
            // later is not watched.
            Document doc = ((JTextComponent)component).getDocument();
            doc.addDocumentListener(new ManagerImpl(adapter));
            return true;
        }
    }

    public static class JComboBoxFactory implements ManagerFactory {
        private class ManagerImpl extends Manager implements ItemListener {
            ManagerImpl(DirtyAdapter adapter) {
                super(adapter);
            }

            public void itemStateChanged(ItemEvent ie) {
                makeDirty();
            }
        }

        public boolean install(DirtyAdapter adapter, Object component) {
            if (!(component instanceof JComboBox))
                return false;
            ((JComboBox)component).addItemListener(new ManagerImpl(adapter));
            return true;
        }
    }
}
