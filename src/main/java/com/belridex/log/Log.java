/*
 * Declares the logging calls the rest of the program uses: an enabled check and a message method,
 * with or without a throwable, for each of six levels.
 */
package com.belridex.log;

/**
 * A logging channel. Levels are ordered by severity, from {@link #TRACE}
 * to {@link #FATAL}.
 */
public interface Log {

    /**
     * Values run 1 to 6 in severity order. LogFactoryImpl compares them with >= and
     * Log4JLogFactory indexes an array with level - 1, so both rely on these exact numbers.
     */
    public static final short TRACE = 1;
    public static final short DEBUG = 2;
    public static final short INFO = 3;
    public static final short WARN = 4;
    public static final short ERROR = 5;
    public static final short FATAL = 6;

    public boolean isTraceEnabled();

    public boolean isDebugEnabled();

    public boolean isInfoEnabled();

    public boolean isWarnEnabled();

    public boolean isErrorEnabled();

    public boolean isFatalEnabled();

    public void trace(Object o);

    public void trace(Object o, Throwable t);

    public void debug(Object o);

    public void debug(Object o, Throwable t);

    public void info(Object o);

    public void info(Object o, Throwable t);

    public void warn(Object o);

    public void warn(Object o, Throwable t);

    public void error(Object o);

    public void error(Object o, Throwable t);

    public void fatal(Object o);

    public void fatal(Object o, Throwable t);
}
