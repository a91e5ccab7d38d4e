package kodo.util;

import javax.jdo.JDOFatalException;

/**
 * An error after which the current operation cannot go on.
 */
public class FatalException
    extends JDOFatalException
{
    public FatalException(String msg)
    {
        super(msg);
    }

    /**
     * The nested exception is kept as the cause, so its trace is reported too.
     */
    public FatalException(String msg, Throwable nested)
    {
        super(msg, nested);
    }
}
