package com.belridex.log;

/**
 * Base log that maps every {@link Log} call onto {@link #isEnabled} and
 * {@link #log}.
 */
public abstract class AbstractLog implements Log {

    /**
     * Whether messages of the given level are written.
     */
    public abstract boolean isEnabled(short level);

    /**
     * Write a message of the given level; the message and the throwable
     * may each be null.
     */
    public abstract void log(short level, String message, Throwable t);

    /**
     * Each check only passes its level constant to isEnabled, so a subclass decides every level in
     * one place.
     */
    public boolean isTraceEnabled() {
        return isEnabled(TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(INFO);
    }

    public boolean isWarnEnabled() {
        return isEnabled(WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabled(ERROR);
    }

    public boolean isFatalEnabled() {
        return isEnabled(FATAL);
    }

    /**
     * Each one-argument form passes a null throwable, and every level goes through write.
     */
    public void trace(Object o) {
        trace(o, null);
    }

    public void trace(Object o, Throwable t) {
        write(TRACE, o, t);
    }

    public void debug(Object o) {
        debug(o, null);
    }

    public void debug(Object o, Throwable t) {
        write(DEBUG, o, t);
    }

    public void info(Object o) {
        info(o, null);
    }

    public void info(Object o, Throwable t) {
        write(INFO, o, t);
    }

    public void warn(Object o) {
        warn(o, null);
    }

    public void warn(Object o, Throwable t) {
        write(WARN, o, t);
    }

    public void error(Object o) {
        error(o, null);
    }

    public void error(Object o, Throwable t) {
        write(ERROR, o, t);
    }

    public void fatal(Object o) {
        fatal(o, null);
    }

    public void fatal(Object o, Throwable t) {
        write(FATAL, o, t);
    }

    private void write(short level, Object o, Throwable t) {
        // Disabled levels return before toString is called, so costly messages cost nothing when
        // off; a null message stays null.
        if (isEnabled(level))
            log(level, (o == null) ? null : o.toString(), t);
    }
}
