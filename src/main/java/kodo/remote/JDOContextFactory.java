package kodo.remote;

/**
 * Server-side registry of the contexts (persistence managers and
 * results) that client commands target.
 */
public interface JDOContextFactory
{
    /**
     * Return the context registered under the given client id.
     */
    public Object getContext(Object clientId);
}
