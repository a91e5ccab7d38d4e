package kodo.event;

import kodo.conf.JDOConfiguration;

/**
 * Tells local listeners and, through the configured
 * {@link RemoteCommitProvider}, other virtual machines which instances
 * each commit added, updated and deleted.
 */
public class RemoteCommitEventManager
{
    private final JDOConfiguration _conf;

    public RemoteCommitEventManager(JDOConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * Release the provider. Nothing is held yet.
     */
    public void close()
    {
    }
}
