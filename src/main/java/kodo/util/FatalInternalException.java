package kodo.util;

import javax.jdo.JDOFatalInternalException;

/**
 * An internal error: a state the implementation should never reach.
 */
public class FatalInternalException
    extends JDOFatalInternalException
{
    public FatalInternalException()
    {
        super();
    }

    public FatalInternalException(String msg)
    {
        super(msg);
    }

    /**
     * The nested exception that led to the impossible state is kept as the cause.
     */
    public FatalInternalException(String msg, Throwable nested)
    {
        super(msg, nested);
    }
}
