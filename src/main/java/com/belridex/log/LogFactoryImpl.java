/*
 * Keeps one log per channel and writes enabled messages through one shared output stream, which is
 * opened on the first write from the File setting. A message is enabled when its level is at least
 * the factory's default level. That level is read at each call, so setDefaultLevel changes
 * existing logs too. release empties the channel cache and closes a file stream, but leaves
 * standard output and standard error open; the next write opens the stream again.
 */
package com.belridex.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Default log factory: writes one line per message, with its level and
 * channel, to standard error, standard output or a file. Bean properties:
 * <code>DefaultLevel</code> (a level name, default INFO) and
 * <code>File</code> (<code>stderr</code>, <code>stdout</code> or a path).
 */
public class LogFactoryImpl implements LogFactory {

    private static final String[] LEVEL_NAMES = new String[]{
        "trace", "debug", "info", "warn", "error", "fatal",
    };

    private final Map _logs = new HashMap();
    private short _defaultLevel = Log.INFO;
    private String _file = "stderr";
    private PrintStream _out = null;

    /**
     * The lower-case name of the given level.
     */
    public static String getLevelName(short level) {
        if (level < Log.TRACE || level > Log.FATAL)
            throw new IllegalArgumentException(String.valueOf(level));
        // Indexes from 0, so TRACE (1) maps to trace and FATAL (6) to fatal.
        return LEVEL_NAMES[level - 1];
    }

    /**
     * The level of the given name, ignoring case.
     */
    public static short getLevel(String name) {
        // The name is trimmed and compared ignoring case: " Warn " matches the fourth entry and
        // returns 4, WARN. A name with no match throws.
        for (int i = 0; i < LEVEL_NAMES.length; i++)
            if (LEVEL_NAMES[i].equalsIgnoreCase(name.trim()))
                return (short) (i + 1);
        throw new IllegalArgumentException(name);
    }

    public void setDefaultLevel(String level) {
        _defaultLevel = getLevel(level);
    }

    public String getDefaultLevel() {
        return getLevelName(_defaultLevel);
    }

    public void setFile(String file) {
        _file = file;
        // Dropping the stream makes the next write open the new target.
        _out = null;
    }

    public String getFile() {
        return _file;
    }

    public synchronized Log getLog(String channel) {
        Log log = (Log) _logs.get(channel);
        if (log == null) {
            log = new LogImpl(channel);
            _logs.put(channel, log);
        }
        return log;
    }

    public synchronized void release() {
        _logs.clear();
        if (_out != null && _out != System.err && _out != System.out)
            _out.close();
        _out = null;
    }

    public Object getAttribute(String name) {
        return null;
    }

    public String[] getAttributeNames() {
        return new String[0];
    }

    public void setAttribute(String name, Object value) {
    }

    public void removeAttribute(String name) {
    }

    private synchronized PrintStream getStream() {
        if (_out == null) {
            if ("stdout".equals(_file))
                _out = System.out;
            else if ("stderr".equals(_file))
                _out = System.err;
            else {
                // A file is appended to, with autoflush on. If it cannot be opened, output goes to
                // standard error instead.
                try {
                    _out = new PrintStream(new FileOutputStream(_file, true),
                        true);
                } catch (IOException ioe) {
                    _out = System.err;
                }
            }
        }
        return _out;
    }

    private class LogImpl extends AbstractLog {

        private final String _channel;

        public LogImpl(String channel) {
            _channel = channel;
        }

        public boolean isEnabled(short level) {
            // With the default INFO (3), WARN (4) is written and DEBUG (2) is not.
            return level >= _defaultLevel;
        }

        public void log(short level, String message, Throwable t) {
            PrintStream out = getStream();
            // Locking the stream keeps a message line and its stack trace together when several
            // threads write.
            synchronized (out) {
                // The level comes in capitals and the channel in brackets, then the message, which
                // is empty when null, e.g. WARN [net] timed out.
                out.println(getLevelName(level).toUpperCase() + " ["
                    + _channel + "] " + ((message == null) ? "" : message));
                if (t != null)
                    t.printStackTrace(out);
                out.flush();
            }
        }
    }
}
