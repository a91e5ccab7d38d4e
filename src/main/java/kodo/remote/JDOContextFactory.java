package kodo.remote;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Server-side registry of the contexts (persistence managers and
 * results) that client commands target. Each client connection has its
 * own; the contexts it adds are freed when the client goes.
 */
public interface JDOContextFactory
{
    /**
     * Return the context registered under the given client id.
     */
    public Object getContext(Object clientId);

    /**
     * Register a context and return its new client id.
     */
    public Object addContext(Object context);

    /**
     * Unregister and free the context with the given client id.
     */
    public void removeContext(Object clientId);

    /**
     * Return a new persistence manager of the served factory.
     */
    public KodoPersistenceManagerSPI newPersistenceManager();
}
