package com.belridex.log;

/**
 * Hands out logs by channel name.
 */
public interface LogFactory {

    /**
     * The log for the given channel.
     */
    public Log getLog(String channel);

    /**
     * Free the logs and any resources they hold.
     */
    public void release();

    /**
     * Optional settings by name; the factories here ignore them, report no names and return null.
     */
    public Object getAttribute(String name);

    public String[] getAttributeNames();

    public void setAttribute(String name, Object value);

    public void removeAttribute(String name);
}
