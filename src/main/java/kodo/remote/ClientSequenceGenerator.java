/*
 * Sequence generator that fetches each value from the server: every call sends a new command for
 * the class and returns the number it carries.
 */
package kodo.remote;

import kodo.runtime.SequenceGenerator;

/**
 * Client-side implementation of {@link SequenceGenerator}.
 *
 */
class ClientSequenceGenerator
    implements SequenceGenerator
{
    private final ClientStoreManager _store;
    private final Class _cls;

    public ClientSequenceGenerator(ClientStoreManager store, Class cls)
    {
        _store = store;
        _cls = cls;
    }

    public Number getNext()
    {
        return new Long(next());
    }

    public long next()
    {
        GetNextSequenceCommand cmd = new GetNextSequenceCommand(_cls);
        _store.send(cmd);
        return cmd.getNumber();
    }

    public boolean ensureCapacity(int count)
    {
        // Values cannot be reserved ahead of time; only a request for zero reports success.
        return count == 0;
    }
}
