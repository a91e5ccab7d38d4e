/*
 * Shows a message above a log view that displays one Throwable at a time, with Previous and Next
 * buttons to step through an array of them. The constructor lays out the message area and the log,
 * and adds a position label and the two buttons only when the array is non-empty. refresh renders
 * the error at _index and sets which buttons are enabled, and actionPerformed moves _index before
 * calling refresh again. Static helpers wrap the panel in a modal JOptionPane message dialog.
 */
package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import serp.util.Localizer;

/**
 * Panel that displays a list of {@link Throwable}s.
 *
 */
public class ExceptionPanel
    extends JPanel
    implements ActionListener
{
    private static final Localizer _loc = Localizer.forPackage
        (ExceptionPanel.class);

    /**
     * Foreground colour for the message text, looked up through IdeUtils.getColor with a localizer
     * key.
     */
    private static final Color ERROR =
        IdeUtils.getColor (_loc, "exception-dialog-error");

    private Throwable[] _errors;
    private LogPanel _log;
    private JLabel _pos;
    private JButton _next;
    private JButton _prev;
    /**
     * Zero-based position in _errors of the throwable shown in the log; kept within 0 to length
     * minus 1.
     */
    private int _index = 0;

    public ExceptionPanel(Throwable t) {
        // t must be non-null; its message becomes the panel message and it is the only entry.
        this (t.getMessage(), new Throwable[]{ t });
    }

    public ExceptionPanel(String msg, Throwable[] errors) {
        _errors = errors;
        setLayout (new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets (8, 10, 8, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The message spans both button columns, and gridheight 2 places the log at row 2.
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbc.weightx = 1;
        // Message weight 2 and log weight 3 split extra height 2:3 between them; for example, 100
        // spare pixels give 40 and 60.
        gbc.weighty = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        JTextArea area = new JTextArea (msg);
        area.setLineWrap (true);
        area.setEditable (false);
        area.setWrapStyleWord (true);
        area.setFont (FontFactory.boldBig());
        area.setForeground (ERROR);
        area.setBorder (BorderFactory.createEmptyBorder (8, 8, 8, 8));
        area.setBackground (getBackground());
        JScrollPane scroll = new JScrollPane (area,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder (BorderFactory.createEmptyBorder (8, 8, 8, 8));
        add (scroll, gbc);

        // Rows follow on from the previous cell's height: the log sits at row 2 spanning five
        // rows, the position label at row 7 and the buttons at row 8.
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = 5;
        gbc.weighty = 3;
        _log = new LogPanel ();
        _log.setAutoScroll (false);
        _log.getComponent().setPreferredSize (new Dimension (400, 150));
        _log.getComponent().setBorder
            (BorderFactory.createTitledBorder (IdeConstants.DETAIL));
        add (_log.getComponent(), gbc);

        // Without errors, _pos, _prev and _next stay null, so every later use of them depends on
        // the array being non-empty.
        if (_errors.length > 0) {
            gbc.gridy += gbc.gridheight;
            gbc.gridheight = 1;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            _pos = new JLabel();
            _pos.setHorizontalAlignment (JLabel.CENTER);
            _pos.setVerticalAlignment (JLabel.CENTER);
            add (_pos, gbc);

            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.NONE;
            _prev = new JButton (IdeConstants.PREV);
            _prev.setMnemonic(KeyEvent.VK_P);
            _prev.addActionListener (this);
            add (_prev, gbc);

            gbc.gridx++;
            _next = new JButton (IdeConstants.NEXT);
            _next.setMnemonic(KeyEvent.VK_N);
            _next.addActionListener (this);
            add (_next, gbc);
        }

        _index = 0;
        refresh ();
    }

    /**
     * Refresh after changing the index.
     */
    private void refresh() {
        // no navigation components exist without errors
        if (_errors.length == 0)
            return;

        // The position is shown one-based: index 0 of 3 errors passes "1" and "3".
        _pos.setText(_loc.get("exception-dialog-pos",
            (_index + 1) + "", _errors.length + ""));
        Throwable t = _errors [_index];

        // The log is cleared so it holds only the current throwable, and then the caret moves to
        // the start of the text.
        _log.reset();
        _log.warn(t.getMessage(), t);
        _log.getTextPane().setCaretPosition(0);

        // At the first entry Previous is disabled and at the last Next is disabled; with a single
        // error both are.
        _prev.setEnabled(_index > 0);
        _next.setEnabled(_index < _errors.length - 1);
    }

    public void actionPerformed(ActionEvent ae) {
        // Any source other than _next is treated as Previous, and the bound checks keep _index
        // valid even if an event arrives at an end.
        if (ae.getSource().equals(_next)) {
            if (_index >= _errors.length - 1)
                return;
            _index++;
        } else {
            if (_index <= 0)
                return;
            _index--;
        }
        refresh();
    }


    ////////////////////
    // Static Helpers //
    ////////////////////

    /**
     * Show an error dialog with the given message and exception.
     */
    public static void showErrorDialog(Component parent, String msg,
        Throwable t) {
        // IdeUtils.parseThrowable turns the single throwable into the array to browse; msg also
        // serves as the dialog title.
        showErrorDialog(parent, msg, IdeUtils.parseThrowable(t));
    }

    /**
     * Show an error dialog with the given message and exception list.
     */
    public static void showErrorDialog(Component parent, String msg,
        Throwable[] errors) {
        ExceptionPanel panel = new ExceptionPanel(msg, errors);
        panel.setBorder(BorderFactory.createEtchedBorder());
        JOptionPane.showMessageDialog(parent, panel, msg,
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show an error dialog with the given message and exception list.
     */
    public static void showErrorDialog(Component parent, String title,
        String msg, Throwable[] errors) {
        ExceptionPanel panel = new ExceptionPanel(msg, errors);
        panel.setBorder(BorderFactory.createEtchedBorder());
        JOptionPane.showMessageDialog (parent, panel, title,
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show a dialog for the given exceptions.
     */
    public static void showThrowables(Component parent, int mode, String msg,
        String title, Throwable[] errors) {
        ExceptionPanel panel = new ExceptionPanel(msg, errors);
        panel.setBorder(BorderFactory.createEtchedBorder());
        // mode is passed as the JOptionPane message type, which selects the dialog's icon.
        JOptionPane.showMessageDialog (parent, panel, title, mode);
    }
}
