/*
 * Bridges Log to Log4J: each getLog wraps the channel's Logger, and both hooks translate a level
 * through LEVELS.
 */
package com.belridex.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Log factory that hands messages to Log4J (<code>kodo.Log=log4j</code>).
 */
public class Log4JLogFactory extends NoOpLogFactory {

    /**
     * Ordered like Log's constants, so level - 1 picks the entry: WARN (4) gives index 3,
     * Level.WARN.
     */
    private static final Level[] LEVELS = new Level[]{
        Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR,
        Level.FATAL,
    };

    public Log getLog(String channel) {
        final Logger log = Logger.getLogger(channel);
        return new AbstractLog() {
            public boolean isEnabled(short level) {
                return log.isEnabledFor(LEVELS[level - 1]);
            }

            public void log(short level, String message, Throwable t) {
                log.log(LEVELS[level - 1], message, t);
            }
        };
    }
}
