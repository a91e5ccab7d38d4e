package kodo.event;

/**
 * Listener told of each commit of the persistence managers of its factory
 * and of the commits other factories report through the
 * {@link RemoteCommitProvider}.
 */
public interface RemoteCommitListener
{
    /**
     * A commit added, updated and deleted the instances of the event.
     */
    public void afterCommit(RemoteCommitEvent event);
}
