package kodo.jdbc.runtime;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

import javax.jdo.Query;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.query.JDBCQuery;
import kodo.jdbc.query.SQLQuery;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.StoreManager;

/**
 * The JDBC store of one persistence manager: connections, loading, flushing, queries and
 * extents.
 */
public class JDBCStoreManager
    implements StoreManager
{
    private KodoPersistenceManager _pm = null;
    private JDBCConfiguration _conf = null;

    public void setPersistenceManager(KodoPersistenceManager pm) {
        _pm = pm;
        _conf = (JDBCConfiguration) pm.getConfiguration();
    }

    public KodoPersistenceManager getPersistenceManager() {
        return _pm;
    }

    /**
     * The configuration of the persistence manager.
     */
    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    /**
     * No connection is held between calls yet.
     */
    public boolean hasConnection() {
        return false;
    }

    public void begin() {
        throw new UnsupportedOperationException("#4");
    }

    public void commit() {
        throw new UnsupportedOperationException("#4");
    }

    public void rollback() {
        throw new UnsupportedOperationException("#4");
    }

    public void flush(Collection sms) {
        throw new UnsupportedOperationException("#4");
    }

    public KodoExtent newExtent(Class type, boolean subs) {
        return new JDBCExtent(type, subs, this);
    }

    /**
     * A JDOQL query (the default language) or a native SQL query; null for other languages.
     */
    public Query newQuery(String language, Object template) {
        if (language == null || "javax.jdo.query.JDOQL".equals(language))
            return new JDBCQuery(this, template);
        if (SQLQuery.LANGUAGE.equals(language)
            || "javax.jdo.query.SQL".equals(language))
            return new SQLQuery(_pm, template);
        return null;
    }

    public SequenceGenerator getSequenceGenerator(Class type) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * No statements are tracked yet, so there is nothing to cancel.
     */
    public boolean cancelAll() {
        return false;
    }

    /**
     * Nothing is held between calls yet.
     */
    public void close() {
    }

    /**
     * A connection for one unit of work; the caller closes it, which releases it.
     */
    public Connection getJDBCConnection() {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The number of rows the select matches.
     */
    public int getCount(Select sel)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Run the select and return its result.
     */
    public Result getResult(Select sel)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Run the select with the large result set settings of the fetch configuration; the result
     * stays open until closed.
     */
    public Result getResult(Select sel, JDBCFetchConfiguration fetch)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The instance of the current row of the result.
     */
    public Object load(ClassMapping mapping, JDBCFetchConfiguration fetch,
        Result res)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The instance of the given id, or null if its row is gone.
     */
    public Object load(Object oid, JDBCFetchConfiguration fetch) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Make sure the subclasses of the mapping that the data names are loaded.
     */
    public void loadSubclasses(ClassMapping mapping) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Prepare a statement; a type or concurrency of -1 takes the fetch configuration's result
     * set type and read-only concurrency.
     */
    public PreparedStatement prepareStatement(String sql, Connection conn,
        JDBCFetchConfiguration fetch, int rsType, int rsConcur)
        throws SQLException {
        if (rsType == -1)
            rsType = fetch.getResultSetType();
        if (rsConcur == -1)
            rsConcur = ResultSet.CONCUR_READ_ONLY;
        return (PreparedStatement) configure(conn.prepareStatement(sql, rsType,
            rsConcur), fetch);
    }

    /**
     * Prepare a call; a type or concurrency of -1 takes the fetch configuration's result set
     * type and read-only concurrency.
     */
    public CallableStatement prepareCall(String sql, Connection conn,
        JDBCFetchConfiguration fetch, int rsType, int rsConcur)
        throws SQLException {
        if (rsType == -1)
            rsType = fetch.getResultSetType();
        if (rsConcur == -1)
            rsConcur = ResultSet.CONCUR_READ_ONLY;
        return (CallableStatement) configure(conn.prepareCall(sql, rsType,
            rsConcur), fetch);
    }

    /**
     * Apply the fetch batch size and, for scrollable results, the fetch direction.
     */
    private static Statement configure(Statement stmnt,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        if (fetch.getFetchBatchSize() > 0)
            stmnt.setFetchSize(fetch.getFetchBatchSize());
        if (stmnt.getResultSetType() != ResultSet.TYPE_FORWARD_ONLY)
            stmnt.setFetchDirection(fetch.getFetchDirection());
        return stmnt;
    }
}
