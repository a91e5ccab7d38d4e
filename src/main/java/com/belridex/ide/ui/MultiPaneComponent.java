package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import serp.util.Localizer;

/**
 * Component that can be used to pop up modal dialogs consisting of multiple
 * panes. Each panel uses the next/back/finish/cancel buttons to move between
 * them.
 *
 * This class also supports input validation. If so configured via
 * the {@link MultiPane.ValidationAdapter} class, a pane will not allow
 * forward progress until it is valid.
 */
public class MultiPaneComponent implements ActionListener,
    MultiPane.ValidationListener {

    private static final Localizer _loc = 
        Localizer.forPackage(MultiPaneComponent.class);

    /**
     * Return value when the cancel button is pressed.
     */
    public static final Map CANCEL = new HashMap();

    private boolean _isChild;
    private final SortedSet _panes;
    private Dimension _minSize;
    private Dimension _maxSize;

    private JDialog _dialog;
    private JButton _next;
    private JButton _prev;
    private JButton _finish;
    private JButton _cancel;

    private JPanel _panel;
    private JPanel _panePanel;
    private MultiPane _current;
    private boolean _valid;

    private Map _values;

    /**
     * Constructor.
     */
    public MultiPaneComponent(Comparator paneComparator) {
        this(paneComparator, null, false);
    }

    /**
     * Constructor.
     */
    public MultiPaneComponent(Comparator paneComparator, MultiPane[] panes) {
        this(paneComparator, panes, true);
    }

    /**
     * Constructor.
     */
    public MultiPaneComponent(Comparator comparator, MultiPane[] panes,
        boolean allowCancel) {
        // Pane order comes from the comparator. Panes that compare as 0 count as duplicates, and
        // only the first one is kept.
        _panes = new TreeSet(comparator);
        if (allowCancel)
            _cancel = new JButton(IdeConstants.CANCEL);
        for (int i = 0; panes != null && i < panes.length; i++)
            _panes.add(panes[i]);
    }

    /**
     * Set the minimum size of the pane area. Setting this to null will
     * allow any minimum size as dictated by the layout manager.
     */
    public void setMinimumSize(Dimension d) {
        _minSize = d;
    }

    /**
     * Set the maximum size of the pane area. Setting this to null will
     * allow any maximum size.
     */
    public void setMaximumSize(Dimension d) {
        _maxSize = d;
    }

    /**
     * Add a pane to the component.
     */
    public void addPane(MultiPane pane) {
        _panes.add(pane);
        refreshButtons();
    }

    /**
     * Remove a pane from the component.
     */
    public void removePane(MultiPane pane) {
        _panes.remove(pane);
        refreshButtons();
    }

    /**
     * Reset button state.
     */
    public void refreshButtons() {
        // if designed to be embedded in another pane, then do no
        // button stuff
        if (_panel == null || _isChild)
            return;

        // panes currently must be valid before we can move to
        // next stage
        if (_valid) {
            // Panes are compared by identity. With no current pane, Next is enabled if any pane
            // exists; otherwise it stays enabled until the last pane.
            _next.setEnabled((_current == null) ? _panes.size() > 0
                : (_panes.last() != _current));
            _finish.setEnabled((_current == null) ? false
                : (_panes.last() == _current));
        } else {
            _next.setEnabled(false);
            _finish.setEnabled(false);
        }


        // Back does not depend on validity and is disabled only on the first pane.
        _prev.setEnabled((_current == null) ? false
            : (_panes.first() != _current));
    }

    /**
     * Return the currently displayed pane.
     */
    public MultiPane getCurrent() {
        return _current;
    }

    /**
     * Whether there are panes after the current one.
     */
    public boolean hasMorePanes() {
        return _panes.last() != _current;
    }

    /**
     * Whether there are panes before the current one.
     */
    public boolean hasPreviousPanes() {
        return _panes.first() != _current;
    }

    /**
     * Set the pane to have focus.
     */
    private void setPane(MultiPane pane) {
        // The first pane shown gets an empty map.
        Map values = Collections.EMPTY_MAP;
        if (_current != null) {
            _current.removeValidationListener(this);
            values = _current.passivate();
        }

        _current = pane;
        // Each pane starts invalid until it fires validateChanged(true).
        _valid = false;
        // The listener is attached before activate, so a pane that reports itself valid during
        // activate, as SimplePane does, is heard.
        _current.addValidationListener(this);
        _current.activate(values);

        // In child mode there is no dialog or pane panel, so only the pane switch above happens.
        if (_isChild)
            return;

        _panePanel.removeAll();
        JComponent component;
        _panePanel.add(component = _current.getComponent());

        if (!IdeUtils.isEmpty(component.getName()))
            _dialog.setTitle(component.getName());

        _panePanel.revalidate();
        // The preferred size is clamped into the min/max range. For example, 300x900 with a
        // minimum of 400x200 and a maximum of 800x600 becomes 400x600.
        if (_minSize != null || _maxSize != null) {
            // take size as prescribed by minimum size and maximum size 
            // into account
            Dimension d = _panePanel.getPreferredSize();
            double width = d.getWidth();
            double height = d.getHeight();
            if (_minSize != null && width < _minSize.getWidth())
                width = _minSize.getWidth();
            if (_minSize != null && height < _minSize.getHeight())
                height = _minSize.getHeight();
            if (_maxSize != null && width > _maxSize.getWidth())
                width = _maxSize.getWidth();
            if (_maxSize != null && height > _maxSize.getHeight())
                height = _maxSize.getHeight();
            // The preferred size is only overridden when clamping changed it.
            if (d.getWidth() != width || d.getHeight() != height)
                _panePanel.setPreferredSize(new Dimension((int) width,
                    (int) height));
        }
        _dialog.pack();
        _panePanel.repaint();
        refreshButtons();
    }

    public void validateChanged(boolean valid, MultiPane source) {
        // Events from panes that are no longer current are dropped.
        if (source != _current)
            return;

        _valid = valid;
        refreshButtons();
    }

    /**
     * Bring up the initial panel for this component.
     */
    public void activateAsChild() {
        _isChild = true;
        // At least one pane is required; first() throws NoSuchElementException on an empty set.
        setPane((MultiPane) _panes.first());
    }

    /**
     * Finish out the panel, returning the received map back to the
     * invoker.
     */
    public Map finishAsChild() {
        finish();
        return _values;
    }

    /**
     * Show the panes in a modal dialog window. When the dialog is
     * finished, the return value of the current pane's
     * {@link MultiPane#passivate} method is returned.
     * If the cancel button was pressed, the {@link #CANCEL} object will be
     * returned.
     */
    public Map show(Component parent, String title) {
        _isChild = false;
        _values = CANCEL;
        _dialog = new JDialog(IdeUtils.getFrameForComponent(parent),
            title, true);
        _dialog.setResizable(true);

        _panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        _dialog.setContentPane(_panel);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // The pane area spans grid rows 0-3, and the buttons go on row 4 below it.
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(20, 10, 20, 10);
        _panePanel = new JPanel(new GridLayout(1, 1));
        _panePanel.setBorder(BorderFactory.createEtchedBorder());
        _panel.add(_panePanel, gbc);

        gbc.gridx = 0;
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.SOUTHEAST;

        _prev = new JButton(IdeConstants.PREV);
        _panel.add(_prev, gbc);
        _prev.addActionListener(this);
        _prev.setMnemonic('P');
        gbc.gridx++;

        _next = new JButton(IdeConstants.NEXT);
        _panel.add(_next, gbc);
        _next.addActionListener(this);
        _next.setMnemonic('N');
        gbc.gridx++;

        _finish = new JButton(IdeConstants.FINISH);
        _panel.add(_finish, gbc);
        _finish.addActionListener(this);
        _finish.setMnemonic('F');

        if (_cancel != null) {
            gbc.gridx++;
            _panel.add(_cancel, gbc);
            _cancel.addActionListener(this);
            _cancel.setMnemonic('C');
        } else
            _dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // At least one pane is required; first() throws NoSuchElementException on an empty set.
        setPane((MultiPane) _panes.first());
        refreshButtons();

        // The dialog is modal; finish or cancel sets _values before close hides it.
        IdeUtils.showDialog(_dialog);
        _dialog.dispose();
        return _values;
    }

    public void actionPerformed(final ActionEvent ae) {
        // Button handling runs on a later event-thread pass, after the click event has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (ae.getSource() == _next)
                    nextPane();
                else if (ae.getSource() == _prev)
                    prevPane();
                else if (ae.getSource() == _finish)
                    finish();
                else if (ae.getSource() == _cancel)
                    cancel();
            }
        });
    }

    /**
     * Move on to the next pane, as done by the next button.
     */
    public void nextPane() {
        SortedSet remainder = _panes.tailSet(_current);
        Iterator i = remainder.iterator();
        // tailSet includes the current pane, so the first next() skips past it. On the last pane
        // this throws, which is why Next is disabled there.
        i.next();
        setPane((MultiPane) i.next());
    }

    /**
     * Go back to the previous pane, as done by the "back" button.
     */
    public void prevPane() {
        SortedSet remainder = _panes.headSet(_current);
        // headSet excludes the current pane, so last() is its direct predecessor. The set is empty
        // on the first pane, where Back is disabled.
        setPane((MultiPane) remainder.last());
    }

    /**
     * Finish out this component, as done by the finish button. If this
     * component is an embedded child component, get back to the
     * parent using the {@link #finishAsChild} method.
     */
    public void finish() {
        // Finishing before any pane has been shown yields an empty map.
        if (_current == null)
            _values = Collections.EMPTY_MAP;
        else
            _values = _current.passivate();
        close();
    }

    /**
     * Cancel out of this component, the currently displayed
     * dialog.
     */
    public void cancel() {
        _values = CANCEL;
        close();
    }

    /**
     * Close out this instance; the dialog is hidden unless this
     * component is embedded as a child.
     */
    private void close() {
        if (!_isChild)
            _dialog.hide();
    }
}
