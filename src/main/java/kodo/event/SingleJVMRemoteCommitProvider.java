package kodo.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for the persistence manager factories of this virtual machine:
 * events go to every other manager registered in the same virtual machine.
 */
public class SingleJVMRemoteCommitProvider
    implements RemoteCommitProvider
{
    /**
     * Shared by every factory of this class loader.
     */
    private static final List _managers = new ArrayList();

    private RemoteCommitEventManager _mgr = null;

    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr)
    {
        synchronized (_managers) {
            // Removing the previous manager keeps a repeated call from registering twice.
            _managers.remove(_mgr);
            _mgr = mgr;
            _managers.add(mgr);
        }
    }

    public void broadcast(RemoteCommitEvent event)
    {
        Object[] mgrs;
        synchronized (_managers) {
            mgrs = _managers.toArray();
        }
        for (int i = 0; i < mgrs.length; i++)
            if (mgrs[i] != _mgr)
                ((RemoteCommitEventManager) mgrs[i]).receive(event);
    }

    public void close()
    {
        synchronized (_managers) {
            _managers.remove(_mgr);
        }
    }
}
