package kodo.manage;

import kodo.conf.JDOConfiguration;

/**
 * Named stopwatches timing the operations of one configuration.
 */
public class KodoTimeWatchManager
{
    public KodoTimeWatchManager(JDOConfiguration conf)
    {
        throw new UnsupportedOperationException("#13");
    }
}
