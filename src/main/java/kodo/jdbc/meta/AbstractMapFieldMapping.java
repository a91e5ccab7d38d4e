/*
 * Maps a persistent Map field to its own table, either filling a proxy map from query results or
 * handing back a lazily loaded proxy. Subclasses decide which columns hold keys and values through
 * selectKeys, selectValues and getResults. getResults returns one result (keys and values read
 * from the same rows) or two (keys from the first, values from the last, advanced in step). The
 * nested LRSProxyMap runs a fresh query for each count, lookup or iteration, filtered by the
 * owner's primary key. Only one Entry is ever built by ResultIterator.next.
 */
package kodo.jdbc.meta;

import com.belridex.util.Closeable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.AbstractLRSProxyMap;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base for various map mappings.
 */
public abstract class AbstractMapFieldMapping
    extends ContainerFieldMapping {

    /**
     * Mapping-info attribute names for the key and value columns; package-visible so other
     * mappings in this package can read or write them.
     */
    static final String ATTR_KEYCOL = "key-column";
    static final String ATTR_VALCOL = "value-column";

    private static final Localizer _loc =
        Localizer.forPackage(AbstractMapFieldMapping.class);

    public AbstractMapFieldMapping(FieldMetaData md) {
        super(md);
    }      

    /**
     * Rejects any field whose type code is not MAP before the superclass reads the mapping info.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (getTypeCode() != JDOTypes.MAP)
            throw Mappings.invalidMapping("not-map", this,
                AbstractMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Unlike fromMappingInfo, a non-map field here is simply declined with false instead of an
        // exception.
        if (getTypeCode() != JDOTypes.MAP)
            return false;
        if (!super.map())
            return false;

        // create a table named after the owner's table and the field's
        // name; be sure to make the table name valid just in case
        Table ownerTable = getOwnerTable();
        String tableName = ownerTable.getName();
        // The table name is the first five characters of the owner table plus the field name, e.g.
        // owner CUSTOMER and field addresses give CUSTO_addresses, which the dictionary may then
        // alter to be valid in the schema.
        int len = Math.min(tableName.length(), 5);
        tableName = tableName.substring(0, len);
        tableName = getDBDictionary().getValidTableName
            (tableName + "_" + getName(), ownerTable.getSchema());
        Table table = ownerTable.getSchema().addTable(tableName);

        // Links the new table back to the owner's row so each map entry row carries the owner's
        // key.
        createRefForeignKey(table);
        return true;
    }

    public void joinKey(Joins joins) {
        super.join(joins, true);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Large-result-set fields run no query now; the proxy fetches rows only when it is used.
        if (isLRS()) {
            LRSProxyMap lrs = new LRSProxyMap(this);
            sm.storeObject(getIndex(), lrs);
            return;
        }

        // i only ever counts up from 0 in the finally block, so every result is closed whether or
        // not loading succeeds.
        Result[] res = getResults(sm, store, fetch);
        int i = 0;
        try {
            // ensure a proxy map gets created even if there are no rows
            Map map = (Map) sm.newProxy(getIndex());
            // With two results both cursors move together and loading stops when either runs out;
            // with one result, keys and values come from the same row because res.length - 1 is 0.
            while (res[0].next() && (res.length <= 1 || res[1].next()))
                map.put(loadKeyProjection(store, fetch, res[0]),
                    loadProjection(store, fetch, res[res.length - 1]));
            // Stored even when no rows were read, so an empty map field loads as an empty proxy
            // rather than null.
            sm.storeObject(getIndex(), map);
        } finally {
            for (; i < res.length; i++)
                res[i].close();
        }
    }

    protected abstract void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch);

    protected abstract void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch);

    protected abstract Result[] getResults(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * Map entry.
     */
    private static class Entry
        implements Map.Entry {

        public Object key;
        public Object val;

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return val;
        }

        public Object setValue(Object nval) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iterator for map mapping result sets.
     */
    private class ResultIterator
        implements Iterator, Closeable {

        private final JDBCStoreManager _store;
        private final JDBCFetchConfiguration _fetch;
        private final Result[] _res;
        /**
         * Caches whether a row is waiting: null means not yet checked, so repeated hasNext calls
         * advance the cursor only once.
         */
        private Boolean _next = null;

        public ResultIterator(JDBCStoreManager store,
            JDBCFetchConfiguration fetch, Result[] res) {
            _store = store;
            _fetch = fetch;
            _res = res;
        }

        public boolean hasNext() {
            if (_next == null) {
                try {
                    _next = (_res[0].next()) ? Boolean.TRUE : Boolean.FALSE;
                    // Moves the second (value) result in step with the first; its own end of rows
                    // is not checked.
                    if (_next && _res.length == 2)
                        _res[1].next();
                } catch (SQLException se) {
                    // Wraps the checked SQLException in an unchecked one, since Iterator methods
                    // cannot throw it.
                    throw SQLExceptions.getDataStore(se);
                }
            }
            return _next;
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();

            Entry entry = new Entry();
            try {
                // Reset before loading so the following hasNext advances to the next row.
                _next = null;
                entry.key = loadKeyProjection(_store, _fetch, _res[0]);
                entry.val = loadProjection
                    (_store, _fetch, _res[_res.length - 1]);
                return entry;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
            // Forcing FALSE makes hasNext report no more rows once the results are closed, without
            // touching the closed cursors.
            _next = Boolean.FALSE;
            for (int i = 0; i < _res.length; i++)
                _res[i].close();
        }
    }

    /**
     * Proxy map that uses a lazily loaded result set for its data source.
     */
    protected static class LRSProxyMap
        extends AbstractLRSProxyMap {

        private final AbstractMapFieldMapping mapping;

        public LRSProxyMap(AbstractMapFieldMapping mapping) {
            super(mapping.getDeclaredKeyType(),
                mapping.getDeclaredElementType());
            this.mapping = mapping;
        }

        /**
         * Counts the map's rows for this owner with a COUNT query rather than loading them.
         */
        protected synchronized int count() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);
            try {
                return store.getCount(sel);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Builds one condition per key column, joined by AND; a single column takes the key as is,
         * several take it as an Object[] with one value per column, e.g. columns A,B and key {1,
         * null} give A = 1 AND B IS NULL.
         */
        protected boolean hasKey(Object key) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);
            key = mapping.getKeyDataStoreValue(key);

            Column[] cols = mapping.getKeyColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) key;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(joins.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((key == null) ? " IS " : " = ").appendValue(key);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").appendValue
                        (vals[i]);
            }
            sel.where(sql);

            try {
                // The key is present when at least one row matches.
                return store.getCount(sel) > 0;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        @SuppressWarnings("unchecked")
        protected Collection keys(Object val) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
                store.getPersistenceManager().getFetchConfiguration();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);
            val = mapping.getDataStoreValue(val);

            Column[] cols = mapping.getColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) val;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(joins.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((val == null) ? " IS " : " = ").appendValue(val);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").appendValue
                        (vals[i]);
            }
            sel.where(sql);
            mapping.selectKeys(sel, sm, store, fetch);

            Result res = null;
            // Small initial capacity; usually few keys share one value.
            Collection keys = new ArrayList(3);
            try {
                res = store.getResult(sel);
                while (res.next())
                    keys.add(mapping.loadKeyProjection(store, fetch, res));
                return keys;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            } finally {
                if (res != null)
                    res.close();
            }
        }

        /**
         * Returns the value of the first matching row, or null when no row matches, so a missing
         * key and a null value look the same.
         */
        protected Object value(Object key) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
                store.getPersistenceManager().getFetchConfiguration();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);
            key = mapping.getKeyDataStoreValue(key);

            Column[] cols = mapping.getKeyColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) key;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(joins.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((key == null) ? " IS " : " = ").appendValue(key);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").appendValue
                        (vals[i]);
            }
            sel.where(sql);
            mapping.selectValues(sel, sm, store, fetch);

            Result res = null;
            try {
                res = store.getResult(sel);
                return (res.next()) ? mapping.loadProjection(store, fetch, res)
                    : null;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            } finally {
                if (res != null)
                    res.close();
            }
        }

        /**
         * Each call runs a new query; the caller owns the returned iterator and must close it.
         */
        protected Iterator itr() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
                store.getPersistenceManager().getFetchConfiguration();
            try {
                Result[] res = mapping.getResults(sm, store, fetch);
                return mapping.new ResultIterator(store, fetch, res);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Throws a user-facing error if the proxy has been detached from any owning instance,
         * since every query needs the owner's primary key.
         */
        private KodoStateManager assertOwner() {
            KodoStateManager sm = getOwner();
            if (sm == null)
                throw new UserException(_loc.get("lrs-no-owner", mapping));
            return sm;
        }

        private JDBCStoreManager getStoreManager() {
            return (JDBCStoreManager) ((KodoPersistenceManagerSPI)
                getOwner().getPersistenceManager()).getStoreManager(true);
        }
    }

    // Lets the proxy map above call the superclass wherePrimaryKey
    private void superWherePrimaryKey(Select sel, KodoStateManager sm) {
        super.wherePrimaryKey(sel, sm);
    }
}
