package kodo.remote;

import java.util.Map;

/**
 * Runs a client query on the server and pages its result.
 */
class QueryResultCommand
    extends ResultCommand
{
    private final ClientQuery _query;
    private final Class _candidate;
    private final Map _params;

    public QueryResultCommand(ClientQuery query, Class candidate, Map params)
    {
        super((byte) 19);
        _query = query;
        _candidate = candidate;
        _params = params;
    }

    /**
     * Whether the query result is an aggregate. Valid after the
     * initializing response.
     */
    public boolean isAggregate()
    {
        throw new UnsupportedOperationException("#10");
    }

    protected void execute(JDOContextFactory context)
    {
        throw new UnsupportedOperationException("#10");
    }
}
