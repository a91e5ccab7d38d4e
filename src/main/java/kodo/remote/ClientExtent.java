/*
 * Extent for remote clients whose results come from the server rather than local storage: each
 * candidate class gets a result provider that sends an extent result command for that class
 * through the shared client store manager.
 */
package kodo.remote;

import com.belridex.rop.ResultObjectProvider;

import kodo.meta.ClassMetaData;
import kodo.runtime.ExtentImpl;

/**
 * Implementation of {@link Extent} suitable for client use.
 *
 */
class ClientExtent
    extends ExtentImpl
{
    private final ClientStoreManager _store;

    public ClientExtent(ClientStoreManager store, Class type, boolean subs)
    {
        super(store.getPersistenceManager(), type, subs);
        _store = store;
    }

    @Override protected ResultObjectProvider getResultObjectProvider
        (ClassMetaData meta)
    {
        return new ExtentResultObjectProvider(this, meta.getDescribedType());
    }

    private static class ExtentResultObjectProvider
        extends ClientResultObjectProvider
    {
        private final ClientExtent _extent;
        private final Class _cls;

        public ExtentResultObjectProvider(ClientExtent extent, Class cls)
        {
            // Uses the extent's own fetch configuration so remote results honor its fetch
            // settings.
            super(extent._store, ((ExtentImpl) extent).getFetchConfiguration());
            _extent = extent;
            _cls = cls;
        }

        @Override protected ResultCommand newResultCommand()
        {
            return new ExtentResultCommand(_extent, _cls);
        }

        /**
         * Unlike query providers, extent providers request results along with the initializing
         * command.
         */
        @Override protected boolean getResultsOnInitialize()
        {
            return true;
        }
    }
}
