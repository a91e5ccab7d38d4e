package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Resetable;
import com.belridex.log.AbstractLog;
import com.belridex.log.Log;
import com.belridex.log.LogFactoryImpl;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

import org.apache.commons.lang.StringUtils;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * A log factory that uses the {@link LogPanel} class to output logging
 * information in Java GUI interfaces. Each tab in the panel is a
 * different log component.
 */
public class LogPanelFactory extends LogFactoryImpl
    implements MouseListener, ChangeListener {

    /**
     * Special verbosity level that represents that no verbosity
     * has been set.
     */
    public static final short NO_VERBOSITY = 8888;
    
    private static final Localizer _loc = 
        Localizer.forPackage(LogPanelFactory.class);

    private JPanel _panel;
    private JTabbedPane _tabs;
    private Map _logs = new HashMap();
    private Map _components = new HashMap();
    private boolean _truncate;
    private Set _listeners = new HashSet();
    private VerbosityProvider _provider;
    private SMenu _menu;
    private SMenu _clear;
    private SMenu[] _levels;
    /**
     * Guards _menuX/_menuY, the point of the last popup trigger. Every menu action and the level
     * highlighting find their target log from this point.
     */
    private Object _menuLock = new Integer(0);
    private int _menuX;
    private int _menuY;
    private Color _menuSelected;
    private Color _menuDeselected;

    /**
     * Constructor.
     *
     * @param truncateNames If true, then all package names will be
     * truncated from logged class names, so the logger names will just
     * be short logger names of the form: <code>ClassName</code> instead of
     * the full-qualified names, which would be of the form:
     * <code>package.name.ClassName</code>.
     */
    public LogPanelFactory(boolean truncateNames) {
        this(truncateNames, null);
    }

    /**
     * Constructor.
     *
     * @param truncateNames If true, then all package names will be
     * truncated from logged class names, so the logger names will just
     * be short logger names of the form: <code>ClassName</code> instead of
     * the full-qualified names, which would be of the form:
     * <code>package.name.ClassName</code>.
     * @param provider optional component for providing the verbosity
     * for each log as it is created
     */
    public LogPanelFactory(boolean truncateNames, VerbosityProvider provider) {
        _panel = new JPanel(new GridLayout(1, 1));
        _tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        _tabs.addMouseListener(this);
        _tabs.addChangeListener(this);
        _panel.add(_tabs);
        _truncate = truncateNames;
        _provider = provider;
    }

    /**
     * Return the top-level component for the factory; this
     * will typically be added to your interface.
     */
    public JComponent getComponent() {
        return _panel;
    }

    public void stateChanged(ChangeEvent evt) {
        // Selecting a tab clears the output highlight that log() set on it; a null foreground
        // means the default color.
        if (_tabs.getSelectedIndex() >= 0)
            _tabs.setForegroundAt(_tabs.getSelectedIndex(), null);
    }

    /**
     * Clear all log panels and reset the verbosity provider, if it supports resetting.
     */
    private void clearAll() {
        synchronized (_logs) {
            for (Iterator i = _logs.values().iterator(); i.hasNext();)
                ((LogImpl) i.next()).reset();
        }
        // Only a provider that implements Resetable is reset.
        if (_provider instanceof Resetable)
            ((Resetable) _provider).reset();
    }

    private synchronized SMenu getMenu() {
        int i;
        if (_menu == null) {
            _menu = new SMenu.Pop();
            _menu.addItem(IdeConstants.RESET, new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    resetFromMenu();
                }
            });
            _menu.addItem(IdeConstants.CLOSE, new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    closeFromMenu();
                }
            });

            SMenu sub = _menu.get(_loc.get("logpanel-verbosity-menu"));
            _levels = new SMenu[6];
            for (short level = 0; level < _levels.length; level++) {
                // Menu entries hold 1-based levels: index 0 is level 1 and index 5 is level 6. The
                // highlight loop below relies on the same i + 1 mapping.
                final short l = (short)  (level + 1);
                _levels[level] = sub.addItem(StringUtils.capitalise
                            (LogFactoryImpl.getLevelName(l)),
                            new ActionListener() {
                                public void actionPerformed(ActionEvent ae) {
                                    verbosityFromMenu(l);
                                }
                            });
            }
            _menuSelected = IdeUtils.getColor(_loc, "logpanel-selected");
            // The first level entry's foreground is taken as the unselected color, so
            // unhighlighted entries keep the look-and-feel default.
            _menuDeselected = _levels[0].getComponent().getForeground();
        }

        // update display of selected logging levels for the log
        // under the menu point
        LogImpl log;
        synchronized (_menuLock) {
            // This is null when the stored point no longer lies on a tab; then no level entry is
            // highlighted.
            log = getLogForCoordinate(_menuX, _menuY);
        }

        for (i = 0; i < _levels.length; i++) {
            if (log != null && log.getVerbosity() == i + 1)
                _levels[i].getComponent().setForeground(_menuSelected);
            else
                _levels[i].getComponent().setForeground(_menuDeselected);
        }
        return _menu;
    }

    private synchronized SMenu getClearMenu() {
        if (_clear == null) {
            _clear = new SMenu.Pop();
            _clear.addItem(_loc.get("logfactory-clearall"),
                new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        clearAll();
                    }
                });
        }
        return _clear;
    }

    /**
     * Return the currently installed verbosity provider.
     */
    public VerbosityProvider getVerbosityProvider() {
        return _provider;
    }

    /**
     * Set the verbosity provider, which controls the initial verbosity
     * of each new log.
     */
    public void setVerbosityProvider(VerbosityProvider provider) {
        _provider = provider;
    }

    /**
     * Set the verbosity for the given log.
     */
    public void setLogVerbosity(String name, short level) {
        // Names are looked up as stored, so with truncation callers must pass the short class
        // name. Unknown names are ignored.
        LogImpl log = (LogImpl) _logs.get(name);
        if (log != null)
            log.setVerbosity(level);
    }

    /**
     * Add a listener to monitor verbosity changes.
     */
    public void addVerbosityListener(VerbosityListener listener) {
        _listeners.add(listener);
    }

    /**
     * Remove the given listener.
     */
    public void removeVerbosityListener(VerbosityListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Fire a verbosity event to all listeners.
     */
    private void fireVerbosityChanged(String log, short level) {
        VerbosityListener listener;
        // Listeners are called in HashSet order, not the order they were added; adding one
        // listener twice registers it once. They are called on a copy of the set, so a listener
        // may add or remove a listener from inside the callback.
        for (Iterator i = new HashSet(_listeners).iterator(); i.hasNext();) {
            listener = (VerbosityListener) i.next();
            listener.verbosityChanged(log, level);
        }
    }

    private void verbosityFromMenu(short l) {
        synchronized (_menuLock) {
            LogImpl log = getLogForCoordinate(_menuX, _menuY);
            if (log != null)
                log.setVerbosity(l);
        }
    }

    private void resetFromMenu() {
        synchronized (_menuLock) {
            LogImpl log = getLogForCoordinate(_menuX, _menuY);
            if (log != null)
                log.reset();
        }
    }

    private void closeFromMenu() {
        synchronized (_menuLock) {
            LogImpl log = getLogForCoordinate(_menuX, _menuY);
            if (log != null)
                log.close();
        }
    }

    private LogImpl getLogForCoordinate(int x, int y) {
        synchronized (_tabs) {
            TabbedPaneUI ui = _tabs.getUI();
            // tabForCoordinate returns -1 when the point is not over a tab header.
            int i = ui.tabForCoordinate(_tabs, x, y);
            if (i >= 0) {
                LogImpl log = 
                    (LogImpl) _components.get(_tabs.getComponentAt(i));
                return log;
            }
        }
        return null;
    }

    public Log getLog(String name) {
        // With truncation, "a.b.Foo" and "c.Foo" share one log and one tab.
        if (_truncate)
            name = Strings.getClassName(name);

        LogImpl log;
        synchronized (_logs) {
            log = (LogImpl) _logs.get(name);
            if (log == null) {
                // A new log adds no tab. The tab appears on the first isEnabled, log or
                // verbosity call, through getPanel.
                log = new LogImpl(name);
                _logs.put(name, log);
            }
        }
        return log;
    }

    public void release() {
        synchronized (_logs) {
            // Log instances handed out earlier keep their own panel, so they do not get a new tab
            // here.
            _logs.clear();
            _components.clear();
            _tabs.removeAll();
        }
    }

    public Object getAttribute(String attr) {
        return null;
    }

    public String[] getAttributeNames() {
        return new String[0];
    }

    public void setAttribute(String attr, Object val) {
    }

    public void removeAttribute(String attr) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    /**
     * Platforms differ in which event is the popup trigger (press or release), so all three events
     * go to handleMouse.
     */
    public void mouseReleased(MouseEvent me) {
        handleMouse(me);
    }

    public void mouseClicked(MouseEvent me) {
        handleMouse(me);
    }

    public void mousePressed(MouseEvent me) {
        handleMouse(me);
    }

    /**
     * Listener for verbosity changes of the logs in the panel.
     */
    public static interface VerbosityListener {
        /**
         * Indicates that the verbosity of the given log changed to the
         * given value.
         */
        public void verbosityChanged(String log, short verbosity);
    }

    /**
     * Interface for a component that can provide verbosity information
     * for particular logs.
     */
    public static interface VerbosityProvider {
        /**
         * Provide the verbosity for the given log name, or
         * {@link LogPanelFactory#NO_VERBOSITY} to keep the default.
         */
        public short provideVerbosity(String log);
    }

    /**
     * Implementation of {@link Log} that outputs to a {@link LogPanel}.
     */
    private class LogImpl extends AbstractLog {

        private String _name;
        private LogPanel _panel = null;

        LogImpl(String name) {
            _name = name;
        }

        LogPanel getPanel() {
            if (_panel == null) {
                _panel = new LogPanel();
                // The log is registered before its tab is added, so a tab can always be resolved
                // back to its log.
                _components.put(_panel.getComponent(), this);
                if (_provider != null) {
                    short def = _provider.provideVerbosity(_name);
                    // NO_VERBOSITY leaves the panel at its own default verbosity.
                    if (def != NO_VERBOSITY)
                        _panel.setVerbosity(def);
                }

                _tabs.add(_name, _panel.getComponent());
            }
            return _panel;
        }

        synchronized void close() {
            if (_panel != null) {
                _tabs.remove(_panel.getComponent());
                _components.remove(_panel.getComponent());
            }
            // With the panel dropped, the next isEnabled or log call creates a new panel and tab.
            _panel = null;
        }

        void reset() {
            if (_panel != null)
                _panel.reset();
        }

        void setVerbosity(short l) {
            getPanel().setVerbosity(l);
            // Listeners are told of every change, including changes made from the menu.
            fireVerbosityChanged(_name, l);
        }

        short getVerbosity() {
            return getPanel().getVerbosity();
        }

        public boolean isEnabled(short l) {
            return getPanel().isEnabled(l);
        }

        public void log(short l, String msg, Throwable t) {
            LogPanel panel = getPanel();
            if (panel.isEnabled(l)) {
                panel.log(l, msg, t);
                int index = _tabs.indexOfComponent(panel.getComponent());
                // Only tabs that are not selected are recolored: red for WARN and above, blue
                // otherwise. stateChanged restores the default once the tab is selected.
                if (index >= 0 && _tabs.getSelectedIndex() != index)
                    _tabs.setForegroundAt(index,
                        (l >= WARN) ? Color.red :
                        (l >= INFO) ? Color.blue :
                            Color.blue);
            }
        }
    }

    private void handleMouse(final MouseEvent me) {
        // A popup trigger over a tab header opens that log's menu; elsewhere, the clear-all menu.
        if (!me.isPopupTrigger())
            return;
        if (getLogForCoordinate(me.getX(), me.getY()) == null) {
            getClearMenu().getPopup().show(me.getComponent(), me.getX(), me.getY());
            return;
        }

        synchronized (_menuLock) {
            _menuX = me.getX();
            _menuY = me.getY();
            // The point is stored before the popup is scheduled. getMenu runs later on the event
            // thread and reads it under the same lock, so the highlighting and actions match the
            // tab that was clicked.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getMenu().getPopup().show(me.getComponent(),
                        _menuX, _menuY);
                }
            });
        }
    }
}
