/*
 * Builds the result object provider for an extent over a class mapping. It first asks the mapping
 * to load its own provider, and only when that returns null does it build a Select over the
 * mapping and wrap it in a SelectResultObjectProviderImpl. SQLExceptions from either path are
 * rethrown as datastore exceptions.
 */
package kodo.jdbc.runtime;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.ExtentImpl;

/**
 * Specialized {@link Extent} that uses the underlying JDBC contract
 * to optimize loading of data.
 *
 */
class JDBCExtent
    extends ExtentImpl
{
    private final JDBCStoreManager _store;

    public JDBCExtent(Class cls, boolean subclasses, JDBCStoreManager store) {
        super(store.getPersistenceManager(), cls, subclasses);
        _store = store;
    }

    protected ResultObjectProvider getResultObjectProvider(ClassMetaData meta) {
        ClassMapping mapping = (ClassMapping) meta;
        try {
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
                getFetchConfiguration();
            ResultObjectProvider rop = mapping.load(_store, hasSubclasses(),
                fetch);
            if (rop != null)
                return rop;

            // fall back to a select over the mapping
            Select sel = new Select(_store.getConfiguration());
            // Passes 1 when the extent includes subclasses and 2 otherwise, as the subclass mode
            // argument to Select.select.
            int subs = (hasSubclasses()) ? 1 : 2;
            sel.select(mapping, subs, _store, fetch, 2);
            return new SelectResultObjectProviderImpl(sel, mapping, _store,
                fetch);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }
}
