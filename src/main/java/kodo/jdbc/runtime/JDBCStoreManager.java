package kodo.jdbc.runtime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.Query;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.VersionIndicator;
import kodo.jdbc.query.JDBCQuery;
import kodo.jdbc.query.SQLQuery;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.jdbc.sql.SelectResult;
import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.runtime.LockManager;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.StoreManager;
import kodo.util.Id;
import kodo.util.LockTimedOutException;

import serp.util.Localizer;

/**
 * The JDBC store of one persistence manager: connections, loading, flushing, queries and
 * extents.
 */
public class JDBCStoreManager
    implements StoreManager
{
    private static final Localizer _loc = Localizer.forPackage
        (JDBCStoreManager.class);

    private KodoPersistenceManager _pm = null;
    private JDBCConfiguration _conf = null;
    /**
     * The connection of the datastore transaction, held from begin to commit or rollback.
     */
    private Connection _conn = null;

    public void setPersistenceManager(KodoPersistenceManager pm) {
        _pm = pm;
        // The configuration must be a JDBC configuration; any other kind fails here with a
        // ClassCastException.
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
     * Whether the connection of a datastore transaction is held.
     */
    public boolean hasConnection() {
        return _conn != null;
    }

    /**
     * Take the connection of the transaction, with auto-commit off.
     */
    public void begin() {
        try {
            _conn = newConnection();
            // With auto-commit off, every statement on this connection stays in one transaction
            // until commit or rollback.
            _conn.setAutoCommit(false);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    public void commit() {
        endTransaction(true);
    }

    public void rollback() {
        endTransaction(false);
    }

    /**
     * Commit or roll back the transaction's connection and release it.
     */
    private void endTransaction(boolean commit) {
        if (_conn == null)
            return;
        Connection conn = _conn;
        // The field is cleared before the commit or rollback. A failure then still leaves no
        // connection held, and a second call returns at once.
        _conn = null;
        try {
            if (commit)
                conn.commit();
            else
                conn.rollback();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        } finally {
            // Errors on close are dropped so they cannot replace the outcome of the commit or
            // rollback.
            try { conn.close(); } catch (SQLException se) {}
        }
    }

    /**
     * Write the instances through the update manager; rows that changed nothing although
     * they name a failed object end in an optimistic verification exception.
     */
    public void flush(Collection sms) {
        Collection exceps;
        try {
            exceps = _conf.getUpdateManagerInstance().flush(sms, this);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
        // An empty collection means every row was written as expected.
        if (exceps.isEmpty())
            return;
        // Any SQL error takes precedence: the first one found is thrown alone and the optimistic
        // failures are dropped.
        for (Iterator itr = exceps.iterator(); itr.hasNext();) {
            Object e = itr.next();
            if (e instanceof SQLException)
                throw SQLExceptions.getDataStore((SQLException) e);
        }
        // Only optimistic failures are left here, and all of them are reported together as nested
        // exceptions.
        throw new JDOOptimisticVerificationException(_loc.get("opt-fails"),
            (Throwable[]) exceps.toArray(new Throwable[exceps.size()]));
    }

    /**
     * Find the record of the instance's id (or take the given result row), give the state
     * manager the record's class, and load its default fetch group and version.
     */
    public boolean initialize(KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object context) {
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        JDBCFetchConfiguration jfetch = getFetch(fetch);
        Result res = (Result) context;
        try {
            if (res == null) {
                // The mapping may load the instance itself. True means it is done and no select is
                // run.
                if (mapping.load(sm, this, state, jfetch))
                    return true;
                Select sel = new Select(_conf);
                sel.select(mapping, 1, this, jfetch, 2);
                sel.wherePrimaryKey(sm.getObjectId(true, true), mapping);
                // Passing true lets the lock manager turn this load into a select for update.
                res = getResult(sel, jfetch, true);
                try {
                    // With no row the record is gone, so the method returns false. The result is
                    // closed either way.
                    return res.next() && initialize(sm, mapping, state,
                        jfetch, res);
                } finally {
                    res.close();
                }
            }
            // With a caller's result, its current row is used and the caller keeps the result, so
            // it is not closed here.
            return initialize(sm, mapping, state, jfetch, res);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        } catch (ClassNotFoundException cnfe) {
            throw new JDODataStoreException(cnfe.toString(), cnfe);
        }
    }

    /**
     * Initialize the state manager from the current row of the result.
     */
    private boolean initialize(KodoStateManager sm, ClassMapping mapping,
        JDOState state, JDBCFetchConfiguration fetch, Result res)
        throws SQLException, ClassNotFoundException {
        Class type = mapping.getDescribedType();
        ClassIndicator ind = mapping.getClassIndicator();
        if (ind != null) {
            Class indType = ind.getClass(this, res);
            // The indicator's class is taken only if it is the mapped type or a subclass of it;
            // otherwise the mapped type stands.
            if (type.isAssignableFrom(indType))
                type = indType;
        }
        sm.initialize(type, state);
        // A locking result means the row was selected for update, so a write lock is recorded for
        // the instance.
        if (res.isLocking())
            getLockManager().loadedForUpdate(sm);
        // Read again because initializing with a subclass type can change the metadata, and the
        // fields below must be those of the actual class.
        mapping = (ClassMapping) sm.getMetaData();
        if (mapping.load(sm, this, fetch, res))
            return true;

        // load what the row holds, then select the rest of the fetch groups
        FieldMapping[] fields = mapping.getFieldMappings();
        BitSet rest = new BitSet();
        for (int i = 0; i < fields.length; i++) {
            // Only default fetch group fields, primary key fields and fields of active fetch
            // groups are loaded; the others stay unloaded.
            if (!fields[i].isInDefaultFetchGroup()
                && !fields[i].isPrimaryKey()
                && !fetch.hasFetchGroup(fields[i].getFetchGroup()))
                continue;
            fields[i].load(sm, this, fetch, res);
            // A field that this row could not fill is gathered for one follow-up select instead of
            // one select per field.
            if (!sm.getLoaded().get(i))
                rest.set(i);
        }
        VersionIndicator version = mapping.getVersionIndicator();
        if (version != null)
            version.load(sm, this, res);
        // The follow-up select loads the version again along with the gathered fields.
        if (!rest.isEmpty())
            load(sm, mapping, rest, fetch);
        return true;
    }

    /**
     * Load exactly the given fields and the version; false if the record is gone.
     */
    public boolean load(KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch) {
        try {
            return load(sm, (ClassMapping) sm.getMetaData(), fields,
                getFetch(fetch));
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    /**
     * Select the given fields and the version of the instance's record, joining all tables of
     * the mapping; fields that select nothing load themselves afterwards.
     */
    private boolean load(KodoStateManager sm, ClassMapping mapping,
        BitSet fields, JDBCFetchConfiguration fetch)
        throws SQLException {
        Select sel = new Select(_conf);
        Joins joins = sel.newJoins();
        // Each class with a table joins to its superclass, so fields stored in any table of the
        // hierarchy can be selected.
        for (ClassMapping sup = mapping; sup != null;
            sup = sup.getPCSuperclassMapping()) {
            if (sup.isVirtualMapping())
                continue;
            sup.joinSuperclass(joins);
            sel.select(sup.getPrimaryKeyColumns(), joins);
        }
        FieldMapping[] fms = mapping.getFieldMappings();
        int[] modes = new int[fms.length];
        // Set bits at or beyond the number of fields are ignored. modes records how each field
        // selected; -1 means nothing was selected for it.
        for (int i = fields.nextSetBit(0); i >= 0 && i < fms.length;
            i = fields.nextSetBit(i + 1))
            modes[i] = fms[i].select(sel, sm, this, fetch, 2);
        VersionIndicator version = mapping.getVersionIndicator();
        if (version != null)
            version.select(sel);
        sel.wherePrimaryKey(sm.getObjectId(true, true), mapping);

        Result res = getResult(sel, fetch, true);
        try {
            // With no row the record is gone, and the version stays unloaded.
            if (!res.next())
                return false;
            if (res.isLocking())
                getLockManager().loadedForUpdate(sm);
            for (int i = fields.nextSetBit(0); i >= 0 && i < fms.length;
                i = fields.nextSetBit(i + 1)) {
                // A field that selected something loads from the row first. If that leaves it
                // unloaded, it gets a separate load below.
                if (modes[i] != -1)
                    fms[i].load(sm, this, fetch, res);
                // two-part loads (e.g. a relation's key, then the related object)
                if (modes[i] == -1 || !sm.getLoaded().get(i))
                    fms[i].load(sm, this, fetch);
            }
            if (version != null)
                version.load(sm, this, res);
            return true;
        } finally {
            res.close();
        }
    }

    /**
     * A new datastore id for an instance of the class, numbered by the sequence factory of
     * its mapping and typed by the topmost mapping with a table.
     */
    public Object newDataStoreId(ClassMetaData meta) {
        ClassMapping base = getMapping(meta);
        // The walk goes to the topmost mapping with a table, so a whole hierarchy draws from one
        // sequence and shares one id type.
        while (base.getNonVirtualPCSuperclassMapping() != null)
            base = base.getNonVirtualPCSuperclassMapping();
        try {
            return new Id(base.getSequenceFactoryInstance().getNext(base,
                this), base.getDescribedType());
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    /**
     * The mapping of the given metadata.
     */
    private ClassMapping getMapping(ClassMetaData meta) {
        if (meta instanceof ClassMapping)
            return (ClassMapping) meta;
        return ((MappingRepository) _conf.getMetaDataRepository()).
            getMapping(meta, true);
    }

    /**
     * The manager's lock manager if it locks rows through selects; else
     * null.
     */
    private JDBCLockManager getLockManager() {
        LockManager lm = ((KodoPersistenceManagerSPI) _pm).getLockManager();
        // Any other lock manager gives null, and then loads never select for update.
        return (lm instanceof JDBCLockManager) ? (JDBCLockManager) lm : null;
    }

    /**
     * The given fetch configuration, or the manager's.
     */
    private JDBCFetchConfiguration getFetch(FetchConfiguration fetch) {
        // Null means the manager's current configuration. Either way it must be a JDBC
        // configuration, or the cast fails.
        if (fetch == null)
            fetch = _pm.getFetchConfiguration();
        return (JDBCFetchConfiguration) fetch;
    }

    public KodoExtent newExtent(Class type, boolean subs) {
        return new JDBCExtent(type, subs, this);
    }

    /**
     * A JDOQL query (the default language) or a native SQL query; null for other languages.
     */
    public Query newQuery(String language, Object template) {
        // A null language means JDOQL.
        if (language == null || "javax.jdo.query.JDOQL".equals(language))
            return new JDBCQuery(this, template);
        if (SQLQuery.LANGUAGE.equals(language)
            || "javax.jdo.query.SQL".equals(language))
            return new SQLQuery(_pm, template);
        // Other languages give null rather than an exception, so callers must check.
        return null;
    }

    /**
     * A generator over the sequence factory of the class's mapping; it cannot reserve numbers
     * ahead.
     */
    public SequenceGenerator getSequenceGenerator(Class type) {
        ClassMapping mapping = ((MappingRepository) _conf.
            getMetaDataRepository()).getMapping(type, _pm.getClassLoader(),
            true);
        // This is the same walk as newDataStoreId, so the generator and new ids draw from the same
        // sequence.
        while (mapping.getNonVirtualPCSuperclassMapping() != null)
            mapping = mapping.getNonVirtualPCSuperclassMapping();
        final ClassMapping base = mapping;
        return new SequenceGenerator() {
            public Number getNext() {
                return new Long(next());
            }

            public long next() {
                try {
                    return base.getSequenceFactoryInstance().getNext(base,
                        JDBCStoreManager.this);
                } catch (SQLException se) {
                    throw SQLExceptions.getDataStore(se);
                }
            }

            public boolean ensureCapacity(int count) {
                // Nothing is reserved: each call to next goes to the sequence factory.
                return false;
            }
        };
    }

    /**
     * No statements are tracked yet, so there is nothing to cancel.
     */
    public boolean cancelAll() {
        return false;
    }

    /**
     * Roll back and release a connection still held.
     */
    public void close() {
        // rollback returns at once when no transaction connection is held, so closing without a
        // transaction, or twice, does nothing.
        rollback();
    }

    /**
     * A connection for one unit of work; the caller closes it, which releases it. Within a
     * datastore transaction it is the transaction's connection, which closing leaves open.
     */
    public Connection getJDBCConnection() {
        try {
            // Outside a transaction every call makes a new connection, and closing it releases it.
            if (_conn == null)
                return newConnection();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
        final Connection conn = _conn;
        // The proxy ignores close, so a unit of work that closes its connection does not end the
        // transaction's connection. Every other call goes to the real connection.
        return (Connection) Proxy.newProxyInstance(Connection.class.
            getClassLoader(), new Class[]{ Connection.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method,
                    Object[] args)
                    throws Throwable {
                    if ("close".equals(method.getName()))
                        return null;
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException ite) {
                        // Unwrapping makes callers see the connection's own exception, not the
                        // reflection wrapper.
                        throw ite.getTargetException();
                    }
                }
            });
    }

    /**
     * A new connection from the configuration's data source, decorated by the dictionary
     * and given the configured isolation level.
     */
    private Connection newConnection()
        throws SQLException {
        Connection conn = _conf.getDataSource().getConnection();
        try {
            // If decorate fails, the raw connection is closed. After it succeeds, the decorated
            // connection is the one closed on a later failure.
            conn = _conf.getDBDictionaryInstance().decorate(conn);
            // -1 means no level is configured, so the data source's default stays.
            if (_conf.getTransactionIsolationConstant() != -1)
                conn.setTransactionIsolation(_conf.
                    getTransactionIsolationConstant());
            return conn;
        } catch (SQLException se) {
            try { conn.close(); } catch (SQLException se2) {}
            throw se;
        }
    }

    /**
     * The number of rows the select matches.
     */
    public int getCount(Select sel)
        throws SQLException {
        Connection conn = getJDBCConnection();
        try {
            PreparedStatement stmnt = sel.toSelectCount().prepareStatement
                (conn);
            try {
                ResultSet rs = stmnt.executeQuery();
                // A count query that returns no row counts as 0.
                return (rs.next()) ? rs.getInt(1) : 0;
            } finally {
                stmnt.close();
            }
        } finally {
            // This releases a new connection, and does nothing to a transaction's connection.
            conn.close();
        }
    }

    /**
     * Run the select and return its result.
     */
    public Result getResult(Select sel)
        throws SQLException {
        return getResult(sel, null);
    }

    /**
     * Run the select with the large result set settings of the fetch configuration; the result
     * stays open until closed. Without a fetch configuration the result is forward-only.
     */
    public Result getResult(Select sel, JDBCFetchConfiguration fetch)
        throws SQLException {
        return getResult(sel, fetch, false);
    }

    /**
     * Run the select as above; the select of a load by id is for update
     * when the lock manager asks for it, and its result is then locking.
     * A select for update waits at most the lock timeout (rounded up to
     * seconds) for its rows.
     */
    private Result getResult(Select sel, JDBCFetchConfiguration fetch,
        boolean load)
        throws SQLException {
        // Only loads by id ask the lock manager; other selects never take row locks.
        JDBCLockManager lm = (load) ? getLockManager() : null;
        boolean forUpdate = lm != null && lm.selectForUpdate(sel,
            fetch.getEagerFetchMode(), fetch);
        int rsType = sel.getResultSetType();
        // -1 on the select means unset, so the select's own type wins over the fetch
        // configuration's.
        if (rsType == -1)
            rsType = (fetch == null) ? ResultSet.TYPE_FORWARD_ONLY
                : fetch.getResultSetType();
        // The same rule applies to join syntax, but here the select itself is changed.
        if (fetch != null && sel.getJoinSyntax() == -1)
            sel.setJoinSyntax(fetch.getJoinSyntax());
        Connection conn = getJDBCConnection();
        PreparedStatement stmnt = null;
        try {
            stmnt = sel.toSelect(forUpdate).prepareStatement(conn, rsType,
                ResultSet.CONCUR_READ_ONLY);
            if (fetch != null)
                configure(stmnt, fetch);
            // The lock timeout in milliseconds is rounded up to seconds, so 2001 becomes 3. Plain
            // selects get no query timeout from it.
            if (forUpdate && fetch.getLockTimeout() > 0)
                stmnt.setQueryTimeout((fetch.getLockTimeout() + 999) / 1000);
            // On success the result takes the connection and the statement and closes them when it
            // is closed.
            return new SelectResult(conn, stmnt, stmnt.executeQuery(), sel,
                forUpdate);
        } catch (SQLException se) {
            // On failure no result takes them, so both are closed here before the exception
            // leaves.
            if (stmnt != null)
                try { stmnt.close(); } catch (SQLException se2) {}
            try { conn.close(); } catch (SQLException se2) {}
            // 57014: the statement was cancelled (its timeout passed)
            if (forUpdate && (se instanceof SQLTimeoutException
                || "57014".equals(se.getSQLState())))
                throw new LockTimedOutException(new Throwable[]{ se },
                    fetch.getLockTimeout());
            throw se;
        }
    }

    /**
     * The instance of the current row of the result.
     */
    public Object load(ClassMapping mapping, JDBCFetchConfiguration fetch,
        Result res)
        throws SQLException {
        Object oid = mapping.getObjectId(res, null);
        // A row that holds no id gives null rather than an instance.
        if (oid == null)
            return null;
        // The result is passed on so the instance can be initialized from this row.
        return ((KodoPersistenceManagerSPI) _pm).find(oid, fetch, res);
    }

    /**
     * The instance of the given id, or null if its row is gone.
     */
    public Object load(Object oid, JDBCFetchConfiguration fetch) {
        return ((KodoPersistenceManagerSPI) _pm).find(oid, fetch, null);
    }

    /**
     * Make sure the subclasses of the mapping that the data names are loaded.
     */
    public void loadSubclasses(ClassMapping mapping) {
        ClassIndicator ind = mapping.getClassIndicator();
        // This is done once per indicator. The flag is set only after a successful load, so a
        // failed load is tried again on the next call.
        if (ind == null || ind.subclassesLoaded())
            return;
        try {
            ind.loadSubclasses(this);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        } catch (ClassNotFoundException cnfe) {
            throw new JDODataStoreException(cnfe.toString(), cnfe);
        }
        ind.setSubclassesLoaded(true);
    }

    /**
     * Prepare a statement; a type or concurrency of -1 takes the fetch configuration's result
     * set type and read-only concurrency.
     */
    public PreparedStatement prepareStatement(String sql, Connection conn,
        JDBCFetchConfiguration fetch, int rsType, int rsConcur)
        throws SQLException {
        // -1 means unset. The fetch configuration must then be non-null, and it is used by
        // configure in any case.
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
        // A batch size of 0 or less keeps the driver's default fetch size.
        if (fetch.getFetchBatchSize() > 0)
            stmnt.setFetchSize(fetch.getFetchBatchSize());
        if (stmnt.getResultSetType() != ResultSet.TYPE_FORWARD_ONLY)
            stmnt.setFetchDirection(fetch.getFetchDirection());
        return stmnt;
    }
}
