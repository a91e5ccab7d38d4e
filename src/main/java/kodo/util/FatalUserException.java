package kodo.util;

import javax.jdo.JDOFatalUserException;

/**
 * A user error, such as a bad configuration or mapping, after which the
 * operation cannot go on.
 */
public class FatalUserException
    extends JDOFatalUserException
{
    public FatalUserException(String msg)
    {
        super(msg);
    }

    /**
     * The nested exception is kept as the cause, so its trace is reported too.
     */
    public FatalUserException(String msg, Throwable nested)
    {
        super(msg, nested);
    }
}
