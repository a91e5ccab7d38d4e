package com.belridex.ide.util;

/**
 * A task shown on the status line until it is {@link #done}.
 */
public class StatusTask
{
    private final Status _owner;
    private final String _msg;

    /**
     * Package-private, so tasks are created only inside this package, each tied to its owner.
     */
    StatusTask(Status owner, String msg)
    {
        _owner = owner;
        _msg = msg;
    }

    /**
     * The text shown for this task.
     */
    public String getMsg()
    {
        return _msg;
    }

    /**
     * The task has finished: take it off the status line.
     */
    public void done()
    {
        // The owner is passed this task object itself, not its message.
        _owner.removeStatusTask(this);
    }
}
