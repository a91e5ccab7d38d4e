package kodo.event;

/**
 * Provider for the persistence manager factories of this virtual machine:
 * events go to every other manager registered in the same virtual machine.
 */
public class SingleJVMRemoteCommitProvider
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
