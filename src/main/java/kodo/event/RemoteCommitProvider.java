package kodo.event;

/**
 * Carries {@link RemoteCommitEvent}s between the
 * {@link RemoteCommitEventManager}s of several virtual machines.
 */
public interface RemoteCommitProvider
{
    /**
     * Set the manager that receives the events coming in.
     */
    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr);

    /**
     * Send an event of a local commit to the other managers.
     */
    public void broadcast(RemoteCommitEvent event);

    /**
     * Release the resources of this provider.
     */
    public void close();
}
