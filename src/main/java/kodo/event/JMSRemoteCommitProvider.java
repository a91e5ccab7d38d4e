package kodo.event;

/**
 * Provider publishing events to a JMS topic and receiving those of the
 * other virtual machines subscribed to it.
 */
public class JMSRemoteCommitProvider
    implements RemoteCommitProvider
{
    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr)
    {
        throw new UnsupportedOperationException("#7");
    }

    public void broadcast(RemoteCommitEvent event)
    {
        throw new UnsupportedOperationException("#7");
    }

    public void close()
    {
        throw new UnsupportedOperationException("#7");
    }
}
