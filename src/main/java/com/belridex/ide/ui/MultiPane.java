package com.belridex.ide.ui;

import com.belridex.ide.IdeException;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import serp.util.Localizer;

/**
 * Interface for a user interface panel used in a {@link MultiPaneComponent}.
 */
public interface MultiPane {

    /**
     * Return the GUI component for this pane.
     */
    public JComponent getComponent();


    /**
     * Instructs this panel to activate itself. This method will be
     * called whenever the component is brought to the front; the map
     * will contain the return value of the previous pane's
     * {@link #passivate} method, if any.
     */
    public void activate(Map previous);

    /**
     * Instructs this panel to save any input provided or otherwise organize
     * itself before being moved to the back and deactivated.
     *
     * @return a map, which may contain help hints for further panes
     */
    public Map passivate();

    /**
     * Add a listener for validation events. Only valid panes allow
     * forward progress.
     */
    public void addValidationListener(ValidationListener listener);

    /**
     * Remove the given validation listener.
     */
    public void removeValidationListener(ValidationListener listener);


    /**
     * Listener for state changes on a {@link MultiPane}.
     */
    public interface ValidationListener {

        /**
         * Indicates that the state of the given pane is valid or invalid.
         * Only a valid pane allows forward progress.
         */
        public void validateChanged(boolean valid, MultiPane pane);
    }


    /**
     * A simple helper that manages validation listeners for
     * {@link MultiPane} implementations.
     */
    public static class ValidationAdapter {

        private Set _listeners = new HashSet();

        /**
         * Notify all listeners of the given validation state.
         */
        public void fireValidationEvent(boolean valid, MultiPane pane) {
            Iterator i;
            // Listeners run on a copy of the set, so one may add or remove a listener from inside
            // validateChanged.
            synchronized (_listeners) {
                for (i = new HashSet(_listeners).iterator(); i.hasNext();)
                    ((ValidationListener) i.next()).validateChanged(valid, pane);
            }
        }

        public void addValidationListener(ValidationListener listener) {
            synchronized (_listeners) {
                _listeners.add(listener);
            }
        }

        public void removeValidationListener(ValidationListener listener) {
            synchronized (_listeners) {
                _listeners.remove(listener);
            }
        }
    }


    public static class SimplePane extends ValidationAdapter
        implements MultiPane {

        private JComponent c;
        private Map m;

        public SimplePane(URL url) {
            c = new JPanel(new BorderLayout());
            try {
                JEditorPane pane = new JEditorPane(url);
                pane.setEditable(false);
                init(pane);
            } catch (IOException ioe) {
                // A failure to load the URL is rethrown unchecked, so no pane is built.
                throw new IdeException(ioe);
            }
        }

        public SimplePane(String html) {
            JEditorPane pane = new JEditorPane("text/html", html);
            pane.setEditable(false);
            init(pane);
        }

        public SimplePane(Localizer loc, String key) {
            JEditorPane pane = new JEditorPane("text/plain", loc.get(key));
            pane.setEditable(false);
            init(pane);
        }

        public SimplePane(JComponent msg) {
            init(msg);
        }

        public void setTitle(String title) {
            // The title is kept as the component name. MultiPaneComponent uses a non-empty name as
            // the dialog title.
            getComponent().setName(title);
        }

        private void init(JComponent msg) {
            c = new JPanel(new BorderLayout());
            // Only vertical scrolling is offered; content wider than the viewport is not scrolled
            // sideways.
            JScrollPane pane = new JScrollPane(msg,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            c.add(pane, BorderLayout.CENTER);
        }

        public JComponent getComponent() {
            return c;
        }

        public void activate(Map m) {
            // The previous pane's map is kept and returned as-is by passivate, so hints pass on to
            // the next pane.
            this.m = m;
            // The pane reports itself valid as soon as it is shown, so it never blocks forward
            // progress.
            fireValidationEvent(true, this);
        }

        public Map passivate() {
            return m;
        }
    }
}
