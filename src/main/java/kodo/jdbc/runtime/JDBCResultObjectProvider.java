package kodo.jdbc.runtime;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLExceptions;
import kodo.util.FatalException;
import kodo.util.UnsupportedOptionException;

import serp.util.Localizer;

/**
 * Provides the instances of a mapping loaded from each row of an already open result.
 */
public class JDBCResultObjectProvider
    implements ResultObjectProvider
{
    private static final Localizer _loc = Localizer.forPackage
        (JDBCResultObjectProvider.class);

    private final ClassMapping _mapping;
    private final JDBCStoreManager _store;
    private final JDBCFetchConfiguration _fetch;
    private final Result _res;

    public JDBCResultObjectProvider(ClassMapping mapping,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res) {
        _mapping = mapping;
        _store = store;
        _fetch = fetch;
        _res = res;
    }

    public boolean supportsRandomAccess() {
        try {
            // The SQLException is rethrown unchecked because this method declares no checked
            // exceptions.
            return _res.supportsRandomAccess();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    /**
     * The result is open already.
     */
    public void open()
        throws Exception {
    }

    public boolean next()
        throws Exception {
        return _res.next();
    }

    public Object getResultObject()
        throws Exception {
        // Loads the instance of the current row, so the caller must first have positioned the
        // result with next or absolute.
        return _store.load(_mapping, _fetch, _res);
    }

    public boolean absolute(int pos)
        throws Exception {
        return _res.absolute(pos);
    }

    /**
     * The number of rows, as far as the fetch configuration's large result set size mode
     * allows; Integer.MAX_VALUE when unknown.
     */
    public int size()
        throws Exception {
        // In SIZE_UNKNOWN mode, or on a result without random access, nothing is counted and
        // Integer.MAX_VALUE is returned, so the size is not exact then.
        if (_fetch.getLRSSize() == JDBCFetchConfiguration.SIZE_UNKNOWN
            || !supportsRandomAccess())
            return Integer.MAX_VALUE;
        return _res.size();
    }

    /**
     * Move back before the first row; only a scrollable result can.
     */
    public void reset()
        throws Exception {
        if (!supportsRandomAccess())
            throw new UnsupportedOptionException(_loc.get("no-reset"));
        _res.absolute(-1);
    }

    public void close()
        throws Exception {
        _res.close();
    }

    /**
     * Rethrow the exception unchecked: SQL exceptions as data store exceptions.
     */
    public void handleCheckedException(Exception e) {
        // This always throws. SQL exceptions become data store exceptions and runtime exceptions
        // pass through unchanged. Any other exception is wrapped as fatal with its message and the
        // original as cause.
        if (e instanceof SQLException)
            throw SQLExceptions.getDataStore((SQLException) e);
        if (e instanceof RuntimeException)
            throw (RuntimeException) e;
        throw new FatalException(e.toString(), e);
    }
}
