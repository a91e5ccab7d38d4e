/*
 * Bridges this package's Log to Commons Logging. Each getLog call looks up the Commons log for the
 * channel and wraps it in an AbstractLog whose two hooks map the six levels onto the matching
 * Commons checks and calls. Factory attributes and release come from NoOpLogFactory and do
 * nothing.
 */
package com.belridex.log;

/**
 * Log factory that hands messages to Jakarta Commons Logging
 * (<code>kodo.Log=commons</code>).
 */
public class CommonsLogFactory extends NoOpLogFactory {

    public Log getLog(String channel) {
        final org.apache.commons.logging.Log log =
            org.apache.commons.logging.LogFactory.getLog(channel);
        return new AbstractLog() {
            public boolean isEnabled(short level) {
                switch (level) {
                    case TRACE: return log.isTraceEnabled();
                    case DEBUG: return log.isDebugEnabled();
                    case INFO: return log.isInfoEnabled();
                    case WARN: return log.isWarnEnabled();
                    case ERROR: return log.isErrorEnabled();
                    // FATAL and any other value fall to the fatal check, as they do in log below.
                    default: return log.isFatalEnabled();
                }
            }

            public void log(short level, String message, Throwable t) {
                switch (level) {
                    case TRACE: log.trace(message, t); break;
                    case DEBUG: log.debug(message, t); break;
                    case INFO: log.info(message, t); break;
                    case WARN: log.warn(message, t); break;
                    case ERROR: log.error(message, t); break;
                    default: log.fatal(message, t);
                }
            }
        };
    }
}
