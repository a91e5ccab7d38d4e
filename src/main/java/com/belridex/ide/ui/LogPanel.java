/*
 * Writes log messages into a read-only styled text pane inside a scrolling panel, giving each
 * level from TRACE to FATAL its own named style. The constructor must call initStyles before
 * anything is appended, because appendString looks up the style by the level's key and throws if
 * it is absent. log writes a level-name prefix, then the message and a line separator, then any
 * stack trace through a DocWriter, all under a lock on the document. isEnabled filters by the
 * verbosity threshold, and reset empties the text.
 */
package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Resetable;
import com.belridex.log.AbstractLog;
import com.belridex.log.LogFactoryImpl;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import serp.util.Localizer;

/**
 * A panel housing log text.
 */
public class LogPanel
    extends AbstractLog
    implements Resetable
{
    /**
     * Supplies the prefix separator text and the key prefix used to set each style's attributes.
     */
    private static final Localizer _loc = Localizer.forPackage(LogPanel.class);

    private final JPanel _panel;
    private final JTextPane _pane;
    private final StyledDocument _doc;
    /**
     * TRACE is the lowest level, so every level from TRACE to FATAL is
     * enabled by default.
     */
    private short _verbosity = TRACE;
    /**
     * When true, each append moves the caret to the end, which scrolls the pane to the newest
     * text.
     */
    private boolean _autoScroll = true;

    /**
     * Constructor.
     */
    public LogPanel()
    {
        _panel = new JPanel(new GridLayout(1, 1));
        _pane = new JTextPane();
        _pane.setEditable(false);
        JScrollPane scroll = new JScrollPane(_pane,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        _panel.add(scroll);
        _doc = (StyledDocument) _pane.getDocument();
        initStyles();
    }

    public JTextPane getTextPane() {
        return _pane;
    }

    public boolean getAutoScroll() {
        return _autoScroll;
    }

    public void setAutoScroll(boolean scroll) {
        _autoScroll = scroll;
    }

    public short getVerbosity() {
        return _verbosity;
    }

    public void setVerbosity(short verbosity) {
        _verbosity = verbosity;
    }

    /**
     * Initialize styles.
     */
    private void initStyles() {
        // Each level style below takes base as its parent, so any attribute not set for a level
        // falls back to base.
        Style base = _doc.addStyle("base", null);
        IdeUtils.setStyle(base, _loc, "logpanel-base-");

        String key;
        Style style;
        // levels TRACE through FATAL
        for (short i = TRACE; i <= FATAL; i++) {
            key = getStyle(i);
            style = _doc.addStyle(key, base);
            IdeUtils.setStyle(style, _loc, "logpanel-" + key + "-");
        }
    }

    public JComponent getComponent() {
        return _panel;
    }

    public Writer getWriter(short level) {
        return new DocWriter(level);
    }

    public void appendString(String text, short level) {
        String key = getStyle(level);
        Style style = _doc.getStyle(key);
        // Levels outside TRACE to FATAL already throw in getStyle. This only catches a style
        // that was never added.
        if (style == null)
            throw new IllegalArgumentException("no style:" + level);

        try {
            // Reading the length and inserting at it under one lock stops another thread's append
            // from landing between the two steps.
            synchronized (_doc) {
                _doc.insertString(_doc.getLength(), text, style);
                if (_autoScroll)
                    _pane.setCaretPosition(_doc.getLength());
            }
        } catch (BadLocationException ble) {
            // Wrapped as unchecked so that log and DocWriter need not declare it.
            throw new RuntimeException(ble.toString());
        }
    }

    public void reset() {
        try {
            // Removing the full length from offset 0 empties the text, while the styles stay
            // registered in the document.
            _doc.remove(0, _doc.getLength());
        } catch (BadLocationException ble) {
        }
    }

    /**
     * Return the style for the given level, as a string
     */
    private String getStyle(short level) {
        switch (level) {
            case TRACE: return "trace";
            case DEBUG: return "debug";
            case INFO: return "info";
            case WARN: return "warn";
            case ERROR: return "error";
            case FATAL: return "fatal";
            default: throw new IllegalArgumentException("style:" + level);
        }
    }

    public boolean isEnabled(short level) {
        // Higher levels are more severe, so verbosity INFO enables INFO, WARN, ERROR and FATAL.
        return level >= _verbosity;
    }

    public void log(short level, String message, Throwable t) {
        // Holding the lock across every append keeps a prefix, message and stack trace together;
        // appendString can lock again because the monitor is reentrant.
        synchronized (_doc) {
            appendString(LogFactoryImpl.getLevelName(level) + " "
                + _loc.get("logpanel-sep") + " ", level);
            if (message != null) {
                appendString(message, level);
                appendString(IdeConstants.LINE_SEP, level);
            }
            if (t != null) {
                // The stack trace goes through a DocWriter so it is drawn in the same level style.
                PrintWriter writer = new PrintWriter(getWriter(level));
                t.printStackTrace(writer);
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * Stream for writing to the document.
     */
    private class DocWriter
        extends Writer
    {
        /**
         * Fixed when the writer is made, so every chunk it writes uses one style.
         */
        private short _level;

        DocWriter(short level) {
            _level = level;
        }

        public void close() {
        }

        public void flush() {
            // Writes go straight to the document, so flush has nothing to push and instead appends
            // a line separator.
            LogPanel.this.appendString(IdeConstants.LINE_SEP, _level);
        }

        public void write(char[] cbuf, int off, int len)
            throws IOException {
            if (cbuf == null)
                return;
            // The String constructor throws if off and len lie outside cbuf.
            LogPanel.this.appendString(new String(cbuf, off, len), _level);
        }
    }
}
