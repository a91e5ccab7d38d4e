/*
 * Gives every channel the same shared log, which reports each level disabled and writes nothing.
 * The attribute and release methods keep no state, and the Commons and Log4J factories inherit
 * them.
 */
package com.belridex.log;

/**
 * Log factory whose logs write nothing (<code>kodo.Log=none</code>).
 */
public class NoOpLogFactory implements LogFactory {

    private static final Log NO_OP = new AbstractLog() {
        public boolean isEnabled(short level) {
            return false;
        }

        public void log(short level, String message, Throwable t) {
        }
    };

    public Log getLog(String channel) {
        return NO_OP;
    }

    public void release() {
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
}
