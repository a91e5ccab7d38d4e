package kodo.remote;

import java.io.Serializable;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * The persistence manager and transaction settings of a client, sent to
 * its persistence manager on the server.
 */
public class PersistenceManagerFlags
    implements Serializable
{
    /**
     * Apply these settings to the given server-side persistence manager.
     */
    public void synch(KodoPersistenceManagerSPI pm)
    {
        throw new UnsupportedOperationException("#10");
    }
}
