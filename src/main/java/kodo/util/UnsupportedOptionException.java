package kodo.util;

import javax.jdo.JDOUnsupportedOptionException;

/**
 * Thrown when an optional feature is used that this configuration does
 * not support.
 */
public class UnsupportedOptionException
    extends JDOUnsupportedOptionException
{
    public UnsupportedOptionException(String msg)
    {
        super(msg);
    }

    /**
     * The nested throwable is kept as the cause the JDO exception reports.
     */
    public UnsupportedOptionException(String msg, Throwable nested)
    {
        super(msg, nested);
    }
}
