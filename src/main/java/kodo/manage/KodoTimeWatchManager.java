package kodo.manage;

import kodo.conf.JDOConfiguration;

/**
 * Named stopwatches timing the operations of one configuration.
 */
public class KodoTimeWatchManager
{
    /**
     * The configuration whose operations are timed, fixed for the manager's life.
     */
    private final JDOConfiguration _conf;

    public KodoTimeWatchManager(JDOConfiguration conf)
    {
        _conf = conf;
    }
}
