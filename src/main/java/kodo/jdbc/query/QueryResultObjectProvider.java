package kodo.jdbc.query;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.runtime.SelectResultObjectProviderImpl;
import kodo.jdbc.sql.Select;
import kodo.query.ResultPacker;
import kodo.query.Value;

/**
 * Runs a query select and returns one object per row, built from the projection values
 * (packed into the result class with the aliases when one is given).
 */
class QueryResultObjectProvider
    extends SelectResultObjectProviderImpl
{
    private final Value[] _vals;
    private final String[] _aliases;
    private final Class _resultClass;

    public QueryResultObjectProvider(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Value[] vals, String[] aliases,
        Class resultClass)
        throws SQLException {
        super(sel, null, store, fetch);
        _vals = vals;
        _aliases = aliases;
        _resultClass = resultClass;
    }

    /**
     * The row: the single value, an Object[] of the values, or the values packed into the
     * result class.
     */
    public Object getResultObject()
        throws Exception {
        final Object[] row = new Object[_vals.length];
        // Values are read in projection order from the current row, so row[i] lines up with alias
        // i for the packer.
        for (int i = 0; i < _vals.length; i++)
            row[i] = ((JDBCValue) _vals[i]).load(_res, _store, _fetch);
        // Object[].class asks for the raw array, so only other result classes are packed.
        if (_resultClass != null && _resultClass != Object[].class)
            return new ResultPacker(_aliases, _resultClass).pack
                (new ResultPacker.Result() {
                    public Object get(int index) {
                        return row[index];
                    }
                });
        // A single value with no result class is returned unwrapped; with Object[].class it stays
        // an array of one.
        if (row.length == 1 && _resultClass == null)
            return row[0];
        return row;
    }

    /**
     * The number of rows when the result can be scrolled and the large result set size mode
     * allows; Integer.MAX_VALUE when unknown.
     */
    public int size()
        throws Exception {
        // Counting needs a result that can be scrolled; without it, or with an unknown size mode,
        // the size is reported as unknown.
        if (_fetch.getLRSSize() == JDBCFetchConfiguration.SIZE_UNKNOWN
            || !supportsRandomAccess())
            return Integer.MAX_VALUE;
        return _res.size();
    }
}
