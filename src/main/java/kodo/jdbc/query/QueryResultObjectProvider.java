package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.query.Value;

/**
 * Runs a query select and returns one object per row, built from the projection values
 * (packed into the result class with the aliases when one is given).
 */
class QueryResultObjectProvider
    implements ResultObjectProvider
{
    private final Select _sel;
    private final JDBCStoreManager _store;
    private final JDBCFetchConfiguration _fetch;
    private final Value[] _vals;
    private final String[] _aliases;
    private final Class _resultClass;

    public QueryResultObjectProvider(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Value[] vals, String[] aliases,
        Class resultClass)
        throws SQLException {
        _sel = sel;
        _store = store;
        _fetch = fetch;
        _vals = vals;
        _aliases = aliases;
        _resultClass = resultClass;
    }

    public boolean supportsRandomAccess() {
        throw new UnsupportedOperationException("#6");
    }

    public void open()
        throws Exception {
        throw new UnsupportedOperationException("#6");
    }

    public boolean next()
        throws Exception {
        throw new UnsupportedOperationException("#6");
    }

    public Object getResultObject()
        throws Exception {
        throw new UnsupportedOperationException("#6");
    }

    public boolean absolute(int pos)
        throws Exception {
        throw new UnsupportedOperationException("#6");
    }

    public int size()
        throws Exception {
        throw new UnsupportedOperationException("#6");
    }

    public void reset()
        throws Exception {
        throw new UnsupportedOperationException("#6");
    }

    public void close()
        throws Exception {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Rethrow the exception unchecked: SQL exceptions as data store exceptions.
     */
    public void handleCheckedException(Exception e) {
        if (e instanceof SQLException)
            throw SQLExceptions.getDataStore((SQLException) e);
        if (e instanceof RuntimeException)
            throw (RuntimeException) e;
        throw new kodo.util.FatalException(e.toString(), e);
    }
}
