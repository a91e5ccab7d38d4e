package kodo.jdbc.runtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.runtime.AbstractLockManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.LockTimedOutException;

/**
 * Lock manager taking write locks as datastore row locks: the instance's
 * row is selected with the dictionary's select-for-update clause on the
 * connection of the datastore transaction, which holds the lock until it
 * ends. Read locks are only recorded: the transaction's isolation covers
 * them. Set kodo.LockManager to this class's name to use it.
 */
public class JDBCLockManagerImpl
    extends AbstractLockManager
    implements JDBCLockManager
{
    // object id -> Integer level held in this transaction
    private final Map _levels = new HashMap();

    /**
     * Levels of write (20) and above lock the row, waiting at most the
     * timeout (rounded up to seconds; -1 waits as the database does).
     */
    public void lock(KodoStateManager sm, int level, int timeout,
        Object conn)
    {
        // A request at or below the level already held does nothing, so locking again never
        // selects the row a second time.
        int held = getLockLevel(sm);
        if (level <= held)
            return;
        DBDictionary dict = ((JDBCConfiguration) pm.getConfiguration()).
            getDBDictionaryInstance();
        // Only a step from below write to write or above touches the database. Without
        // select-for-update support the level is still recorded, but no row is locked.
        if (level >= 20 && held < 20 && dict.getSupportsSelectForUpdate())
            lockRow(sm, timeout);
        // The requested level is recorded even when no row was locked. The key is the same id form
        // that getLockLevel and release use.
        _levels.put(sm.getObjectId(true, false), new Integer(level));
    }

    /**
     * Select the instance's primary key columns for update.
     */
    private void lockRow(KodoStateManager sm, int timeout)
    {
        JDBCStoreManager store = (JDBCStoreManager)
            ((KodoPersistenceManagerSPI) pm).getStoreManager(true);
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        Select sel = new Select(store.getConfiguration());
        Joins joins = sel.newJoins();
        // Each class in the hierarchy that has a table joins to its superclass, so the select
        // covers every table the instance spans.
        for (ClassMapping sup = mapping; sup != null;
            sup = sup.getPCSuperclassMapping()) {
            if (sup.isVirtualMapping())
                continue;
            sup.joinSuperclass(joins);
            sel.select(sup.getPrimaryKeyColumns(), joins);
        }
        sel.wherePrimaryKey(sm.getObjectId(true, true), mapping);

        // Inside a datastore transaction this is the transaction's connection, and the close below
        // leaves it open, so the lock outlives this method.
        Connection conn = store.getJDBCConnection();
        try {
            PreparedStatement stmnt = sel.toSelect(true).
                prepareStatement(conn);
            try {
                if (timeout > 0)
                    stmnt.setQueryTimeout((timeout + 999) / 1000);
                // No rows are read; running the statement is what takes the locks.
                stmnt.executeQuery().close();
            } finally {
                stmnt.close();
            }
        } catch (SQLException se) {
            // 57014: the statement was cancelled (its timeout passed)
            if (se instanceof SQLTimeoutException
                || "57014".equals(se.getSQLState()))
                throw new LockTimedOutException(sm.getPersistenceCapable(),
                    timeout);
            throw SQLExceptions.getDataStore(se);
        } finally {
            try { conn.close(); } catch (SQLException se) {}
        }
    }

    /**
     * Row locks end with the datastore transaction; only the record goes.
     */
    public void release(KodoStateManager sm)
    {
        _levels.remove(sm.getObjectId(true, false));
    }

    public int getLockLevel(KodoStateManager sm)
    {
        Integer level = (Integer) _levels.get(sm.getObjectId(true, false));
        // An instance with no record holds level 0.
        return (level == null) ? 0 : level.intValue();
    }

    /**
     * A select locks its rows when the read lock level is write or more and
     * the dictionary can lock.
     */
    public boolean selectForUpdate(Select select, int eagerMode,
        JDBCFetchConfiguration fetch)
    {
        // This uses the same write threshold of 20 as lock, applied to the fetch configuration's
        // read lock level.
        return fetch.getReadLockLevel() >= 20
            && ((JDBCConfiguration) pm.getConfiguration()).
            getDBDictionaryInstance().getSupportsSelectForUpdate();
    }

    /**
     * The instance's row was selected for update: record a write lock.
     */
    public void loadedForUpdate(KodoStateManager sm)
    {
        // Recording write here makes a later lock call at write level return without another
        // select.
        _levels.put(sm.getObjectId(true, false), new Integer(20));
    }

    /**
     * The datastore transaction released the rows.
     */
    public void endTransaction()
    {
        _levels.clear();
    }
}
