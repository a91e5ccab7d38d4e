package kodo.util;

import javax.jdo.JDOUserException;

/**
 * An error caused by the user: a bad argument, call or setting. The
 * operation may be retried once the cause is corrected.
 */
public class UserException
    extends JDOUserException
{
    public UserException(String msg)
    {
        super(msg);
    }

    /**
     * @param failed the object that caused the error
     */
    public UserException(String msg, Object failed)
    {
        super(msg, failed);
    }

    /**
     * Keeps several nested causes at once. JDO exceptions report each of them, as the IDE's error
     * dialog walks them one by one.
     */
    public UserException(String msg, Throwable[] nested)
    {
        super(msg, nested);
    }

    public UserException(String msg, Throwable nested)
    {
        super(msg, nested);
    }
}
