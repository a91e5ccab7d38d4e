package kodo.jdbc.runtime;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.util.FatalException;

/**
 * Runs a select when opened and provides the instances of a mapping loaded from each row.
 */
public class SelectResultObjectProviderImpl
    implements ResultObjectProvider
{
    private final Select _sel;
    private final ClassMapping _mapping;
    protected final JDBCStoreManager _store;
    protected final JDBCFetchConfiguration _fetch;
    protected Result _res = null;
    private int _size = -1;

    public SelectResultObjectProviderImpl(Select sel, ClassMapping mapping,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        _sel = sel;
        _mapping = mapping;
        _store = store;
        _fetch = fetch;
    }

    /**
     * Whether the result of the select can be scrolled; asks the result once opened, else the
     * dictionary.
     */
    public boolean supportsRandomAccess() {
        try {
            if (_res != null)
                return _res.supportsRandomAccess();
            // the result will be of the select's type, else the fetch's
            int type = (_sel.getResultSetType() != -1) ? _sel.getResultSetType()
                : _fetch.getResultSetType();
            // Scrolling needs both a scrollable result set type and dictionary support for this
            // select.
            return type != java.sql.ResultSet.TYPE_FORWARD_ONLY
                && _store.getConfiguration().getDBDictionaryInstance().
                supportsRandomAccessResultSet(_sel, false);
        } catch (SQLException se) {
            // Converted so callers see an unchecked data store exception.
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

    public Object getResultObject()
        throws Exception {
        return _store.load(_mapping, _fetch, _res);
    }

    public boolean absolute(int pos)
        throws Exception {
        return _res.absolute(pos);
    }

    /**
     * The number of rows by the fetch configuration's large result set size mode:
     * Integer.MAX_VALUE when unknown, the last row number of a scrollable result, or a
     * COUNT query; the answer is kept.
     */
    public int size()
        throws Exception {
        // -1 means not yet known. Results that cannot be counted are never kept, so they are
        // checked again on each call.
        if (_size != -1)
            return _size;
        switch (_fetch.getLRSSize()) {
            case JDBCFetchConfiguration.SIZE_UNKNOWN:
                return Integer.MAX_VALUE;
            case JDBCFetchConfiguration.SIZE_LAST:
                if (!supportsRandomAccess())
                    return Integer.MAX_VALUE;
                // Reads the last row number from the open result.
                _size = _res.size();
                break;
            default:
                // Any other mode runs a separate count query for the select.
                _size = _store.getCount(_sel);
        }
        return _size;
    }

    /**
     * Start over by running the select again.
     */
    public void reset()
        throws Exception {
        // The kept size survives a reset.
        close();
        open();
    }

    public void close()
        throws Exception {
        if (_res != null) {
            _res.close();
            // Cleared so that a second close does nothing and supportsRandomAccess falls back to
            // the dictionary.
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
        // Other checked exceptions are wrapped as fatal.
        throw new FatalException(e.toString(), e);
    }
}
