package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.query.ResultPacker;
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
    private Result _res = null;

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
        try {
            if (_res != null)
                return _res.supportsRandomAccess();
            // the result will be of the select's type, else the fetch's
            int type = (_sel.getResultSetType() != -1) ? _sel.getResultSetType()
                : _fetch.getResultSetType();
            return type != java.sql.ResultSet.TYPE_FORWARD_ONLY
                && _store.getConfiguration().getDBDictionaryInstance().
                supportsRandomAccessResultSet(_sel, false);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    public void open()
        throws Exception {
        _res = _store.getResult(_sel, _fetch);
    }

    public boolean next()
        throws Exception {
        return _res.next();
    }

    /**
     * The row: the single value, an Object[] of the values, or the values packed into the
     * result class.
     */
    public Object getResultObject()
        throws Exception {
        final Object[] row = new Object[_vals.length];
        for (int i = 0; i < _vals.length; i++)
            row[i] = ((JDBCValue) _vals[i]).load(_res, _store, _fetch);
        if (_resultClass != null && _resultClass != Object[].class)
            return new ResultPacker(_aliases, _resultClass).pack
                (new ResultPacker.Result() {
                    public Object get(int index) {
                        return row[index];
                    }
                });
        if (row.length == 1 && _resultClass == null)
            return row[0];
        return row;
    }

    public boolean absolute(int pos)
        throws Exception {
        return _res.absolute(pos);
    }

    /**
     * The number of rows when the result can be scrolled and the large result set size mode
     * allows; Integer.MAX_VALUE when unknown.
     */
    public int size()
        throws Exception {
        if (_fetch.getLRSSize() == JDBCFetchConfiguration.SIZE_UNKNOWN
            || !supportsRandomAccess())
            return Integer.MAX_VALUE;
        return _res.size();
    }

    /**
     * Start over by running the select again.
     */
    public void reset()
        throws Exception {
        close();
        open();
    }

    public void close()
        throws Exception {
        if (_res != null) {
            _res.close();
            _res = null;
        }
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
