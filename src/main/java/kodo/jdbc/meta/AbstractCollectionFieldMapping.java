/*
 * Maps a persistent field of collection or array type to datastore rows, with an optional integer
 * order column held in _orderColumn. Mapping setup goes through map, which creates a default order
 * column when asked, or through fromMappingInfo, which checks user mapping info against the
 * ordered extension and can adapt the schema to it. toMappingInfo and refSchemaComponents later
 * read the chosen column. Loading goes through load, which either installs a large-result-set
 * proxy that queries on demand or reads every row from the subclass's getResult into a proxy
 * collection or array. loadBatchedResult does the same for many owners from one batched result,
 * grouping rows by owner id, and order values feed each change tracker's next sequence so that new
 * elements get later positions.
 */
package kodo.jdbc.meta;

import com.belridex.util.Closeable;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.AbstractLRSProxyCollection;
import kodo.util.ChangeTracker;
import kodo.util.Proxy;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base type for collections and arrays.
 */
public abstract class AbstractCollectionFieldMapping
    extends ContainerFieldMapping {

    /**
     * Extension key for the ordered setting: the value "true" marks the field ordered, any other
     * value marks it unordered, and an absent value means DEFAULT.
     */
    public static final String ORDERED = "jdbc-ordered";
    /**
     * Mapping-info attribute that names a user-chosen order column; toMappingInfo writes it and
     * fromMappingInfo reads it back.
     */
    static final String ATTR_ORDERCOL = "order-column";

    private static final Localizer _loc =
        Localizer.forPackage(AbstractCollectionFieldMapping.class);

    /**
     * Set by map or fromMappingInfo, and null when the field has no order column; load, the LRS
     * proxy and refSchemaComponents all decide their behaviour on whether it is null.
     */
    private Column _orderColumn = null;

    public AbstractCollectionFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The column to store order information for this field.
     */
    public Column getOrderColumn() {
        return _orderColumn;
    }

    /**
     * The column to store order information for this field.
     */
    public void setOrderColumn(Column col) {
        _orderColumn = col;
    }

    /**
     * Whether to maintain order of this collection in the datastore:
     * {@link Mappings#DEFAULT} if unspecified, {@link Mappings#TRUE} if ordered,
     * {@link Mappings#FALSE} if not ordered.
     */
    public int getOrdered() {
        // Only the exact string "true" yields TRUE, so values such as "TRUE" or "yes" yield FALSE.
        String val = getStringExtension(ORDERED);
        if (val == null)
            return Mappings.DEFAULT;
        return ("true".equals(val)) ? Mappings.TRUE : Mappings.FALSE;
    }

    /**
     * Whether to maintain order of this collection in the datastore:
     * {@link Mappings#DEFAULT} if unspecified, {@link Mappings#TRUE} if ordered,
     * {@link Mappings#FALSE} if not ordered.
     */
    public void setOrdered(int ordered) {
        // The extension is removed first so that a value of DEFAULT leaves it unset.
        // getOrdered then returns DEFAULT again.
        removeExtension(ORDERED);
        // TRUE stores "true" and FALSE stores "false", which getOrdered maps back to the same
        // constants.
        if (ordered != Mappings.DEFAULT)
            addExtension(ORDERED, String.valueOf(ordered == Mappings.TRUE));
    }

    /**
     * Records the order column's name so that a later fromMappingInfo call can find it again in
     * the table.
     */
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        if (_orderColumn != null)
            info.addAttribute(ATTR_ORDERCOL, _orderColumn.getName());
    }

    /**
     * canOrder says whether the owner allows ordering; when it is false, an explicit TRUE ordering
     * is rejected whether or not adapt is set.
     */
    protected void fromMappingInfo(MappingInfo info, boolean adapt,
        boolean canOrder) {
        // Type codes ARRAY and COLLECTION are the only field kinds this mapping accepts.
        // The same codes pick the array or the collection path in load and loadBatchedResult.
        if (getTypeCode() != JDOTypes.COLLECTION
            && getTypeCode() != JDOTypes.ARRAY)
            throw Mappings.invalidMapping("not-coll", this,
                AbstractCollectionFieldMapping.class);

        super.fromMappingInfo(info, adapt);
        Table table = getTable();
        String orderName = info.getAttribute(ATTR_ORDERCOL);
        // orderColumn is null both when no attribute was given and when the named column is not in
        // the table; the checks below tell these cases apart through orderName.
        Column orderColumn = table.getColumn(orderName);

        // check ordering
        int ordered = getOrdered();
        if (ordered == Mappings.TRUE && !canOrder)
            throw Mappings.invalidMapping("owner-order", this,
                AbstractCollectionFieldMapping.class);

        // In adapt mode the setup follows the ordered setting: an unwanted order column is
        // ignored, and a missing one is created, named after the field with "_order" when no name
        // was given, so a field "items" gets "items_order". Without adapt, each disagreement
        // throws instead.
        if (adapt) {
            if (ordered == Mappings.FALSE && orderColumn != null) {
                Mappings.log("marked-no-order", this,
                    AbstractCollectionFieldMapping.class);
                orderColumn = null;
            } else if (ordered == Mappings.TRUE && orderColumn == null) {
                Mappings.log("marked-order", this,
                    AbstractCollectionFieldMapping.class);
                if (orderName == null)
                    orderName = getName() + "_order";
                orderColumn = createOrderColumn(orderName, table);
            }
        } else {
            // check that user didn't mark as ordered but no order col
            if (ordered == Mappings.TRUE && orderName == null)
                throw Mappings.invalidMapping("marked-order", this,
                    AbstractCollectionFieldMapping.class);
            if (ordered == Mappings.FALSE && orderName != null)
                throw Mappings.invalidMapping("marked-no-order", this,
                    AbstractCollectionFieldMapping.class);

            // check that custom order column actually exists
            if (orderName != null && orderColumn == null)
                throw Mappings.invalidMapping("no-order-col", this,
                    AbstractCollectionFieldMapping.class);
        }

        // make sure order column type is compatible with int
        if (orderColumn != null && !orderColumn.isCompatible
            (Types.INTEGER, 0))
            throw Mappings.invalidMapping("bad-order-col", this,
                AbstractCollectionFieldMapping.class);

        // The field is assigned only after every check passes, so a thrown invalid mapping leaves
        // the previous order column in place.
        _orderColumn = orderColumn;
    }

    /**
     * Adds the order-column attribute to the attribute names this mapping reads.
     */
    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_ORDERCOL);
    }

    /**
     * Adds the ordered extension to the extension keys this mapping reads.
     */
    public void addExtensionKeys(Collection attrs) {
        super.addExtensionKeys(attrs);
        attrs.add(ORDERED);
    }

    /**
     * Returns false when the field is neither a collection nor an array, or when the superclass
     * cannot map it; in both cases the order column is left untouched.
     */
    protected boolean map(Table table, boolean defaultOrder) {
        if (getTypeCode() != JDOTypes.COLLECTION
            && getTypeCode() != JDOTypes.ARRAY)
            return false;

        if (!super.map())
            return false;

        Column orderColumn = null;
        int ordered = getOrdered();
        // With defaultOrder set, an unspecified ordering (DEFAULT) still gets an order column.
        // Only an explicit FALSE prevents one.
        if (ordered == Mappings.TRUE
            || (defaultOrder && ordered != Mappings.FALSE))
            orderColumn = createOrderColumn(getName() + "_order", table);
        // Replaces any previous order column, with null when the field is not ordered.
        _orderColumn = orderColumn;
        return true;
    }

    /**
     * Create the default order column, using the given name.
     */
    private Column createOrderColumn(String name, Table table) {
        // The name passes through the dictionary's getValidColumnName for this table, and the type
        // is the dictionary's JDBC type for an int field, in line with the INTEGER compatibility
        // check in fromMappingInfo.
        DBDictionary dict = getDBDictionary();
        Column orderColumn = table.addColumn(dict.getValidColumnName
            (name, table));
        orderColumn.setType(dict.getJDBCType(JDOTypes.INT, false));
        return orderColumn;
    }

    /**
     * Marks the order column as referenced along with the superclass's components.
     */
    public void refSchemaComponents() {
        super.refSchemaComponents();
        if (_orderColumn != null)
            _orderColumn.ref();
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // A large-result-set field is not read up front; a proxy that queries the datastore on
        // demand is stored as the field value instead.
        if (isLRS()) {
            LRSProxyCollection coll = new LRSProxyCollection(this);
            // For an ordered LRS field, one aggregate select of MAX over the order column, limited
            // to the owner's primary key, finds the highest stored position; the tracker's next
            // sequence goes one above it, so a maximum of 4 gives 5.
            if (_orderColumn != null) {
                Select sel = new Select(store.getConfiguration());
                sel.setAggregate(true);
                SQLBuffer sql = new SQLBuffer(getDBDictionary());
                sql.append("MAX(").append(sel.newJoins().getColumnAlias
                    (_orderColumn)).append(")");
                sel.select(sql, this);
                super.wherePrimaryKey(sel, sm);
                Result res = store.getResult(sel);
                try {
                    res.next();
                    ((AbstractLRSProxyCollection) coll).getChangeTracker().
                        setNextSequence(res.getInt(this) + 1);
                } finally {
                    // Closed in finally so that the result is released even when reading fails.
                    res.close();
                }
            }
            sm.storeObject(getIndex(), coll);
            return;
        }

        Result res = getResult(sm, store, fetch);
        try {
            ChangeTracker ct = null;
            Collection coll;
            // A collection field loads into a new proxy from the state manager, whose change
            // tracker receives sequence numbers; an array field loads into a plain list that
            // toArray converts at the end.
            if (getTypeCode() == JDOTypes.COLLECTION) {
                coll = (Collection) sm.newProxy(getIndex());
                if (coll instanceof Proxy)
                    ct = ((Proxy) coll).getChangeTracker();
            } else
                coll = new ArrayList();

            // seq ends as the order value of the last row read; with no rows it stays 0, so the
            // next sequence becomes 1.
            int seq = 0;
            while (res.next()) {
                if (ct != null && _orderColumn != null)
                    seq = res.getInt(_orderColumn);
                // loadProjection turns the current row into one element value.
                coll.add(loadProjection(store, fetch, res));
            }

            if (ct != null)
                ct.setNextSequence(seq + 1);
            if (getTypeCode() == JDOTypes.ARRAY)
                sm.storeObject(getIndex(), toArray(coll));
            else
                sm.storeObject(getIndex(), coll);
        } finally {
            res.close();
        }
    }

    /**
     * Return a {@link Result} for loading the collection value for the given
     * instance. The results must also include the order column if
     * applicable.
     */
    protected abstract Result getResult(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * The first owner to call builds a map from owner object id to that owner's collection for
     * every owner in the batch and stores it on res under key; later owners reuse it through
     * getProcessedData. Returns false when the key has neither processed data nor a batched
     * result, leaving the caller to load the field some other way.
     */
    protected boolean loadBatchedResult(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res,
        Object key)
        throws SQLException {
        Map processed = (Map) res.getProcessedData(key);
        Collection coll;
        if (processed == null) {
            Result batched = res.removeBatchedResult(key);
            if (batched == null)
                return false;

            processed = new HashMap();
            // The map is registered before any rows are read, so it is in place for the other
            // owners in the batch.
            res.addProcessedData(key, processed);
            try {
                ClassMapping ownerMapping = getNonVirtualOwner();
                int seq = 0;
                Object oid, val;
                while (batched.next()) {
                    // Rows whose owner id is null are skipped.
                    if ((oid = ownerMapping.getObjectId(batched, null))
                        == null)
                        continue;
                    val = loadProjection(store, fetch, batched);
                    coll = (Collection) processed.get(oid);
                    if (coll == null) {
                        if (getTypeCode() == JDOTypes.COLLECTION)
                            coll = (Collection) sm.newProxy(getIndex());
                        else
                            coll = new ArrayList();
                        processed.put(oid, coll);
                    }
                    coll.add(val);

                    // set next sequence to spot after max seen value
                    if (seq != 0 || (_orderColumn != null
                        && coll instanceof Proxy)) {
                        ChangeTracker ct =
                            ((Proxy) coll).getChangeTracker();
                        if (ct != null)
                            ct.setNextSequence(Math.max(ct.getNextSequence(),
                                batched.getInt(_orderColumn) + 1));
                    }
                }
            } finally {
                // Closed in finally so that the batched result is released even when a row fails
                // to load.
                batched.close();
            }
        }

        // Removing the owner's entry means each collection is handed out once. An owner with no
        // rows gets an empty proxy collection, or a null array when the field is an array.
        coll = (Collection) processed.remove(sm.getObjectId(true, true));
        // toArray returns null for a null collection, so an array field for an owner with no rows
        // stays null.
        if (getTypeCode() == JDOTypes.ARRAY)
            sm.storeObject(getIndex(), toArray(coll));
        else {
            if (coll == null)
                coll = (Collection) sm.newProxy(getIndex());
            sm.storeObject(getIndex(), coll);
        }
        return true;
    }

    /**
     * Helper method to convert the given array value into a collection taking
     * primitives into account.
     */
    protected Collection toCollection(Object array) {
        // A null array converts to null.
        if (array == null)
            return null;
        // Object arrays are wrapped by Arrays.asList as a fixed-size list backed by the array.
        // Primitive arrays are copied with boxing through java.lang.reflect.Array, so int[]{1, 2}
        // becomes a list of two Integers.
        if (!getElementType().isPrimitive())
            return Arrays.asList((Object[]) array);

        int length = Array.getLength(array);
        Collection coll = new ArrayList(length);
        for (int i = 0; i < length; i++)
            coll.add(Array.get(array, i));
        return coll;
    }

    /**
     * Helper method to convert the given collection value into an array
     * taking primitives into account.
     */
    protected Object toArray(Collection coll) {
        if (coll == null)
            return null;

        // Array.set unboxes each element when the element type is primitive, so a list of Integers
        // fills an int[] of the same size.
        Class compType = getElementType();
        Object array = Array.newInstance(compType, coll.size());
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++)
            Array.set(array, idx, itr.next());
        return array;
    }

    /**
     * Calls the superclass primary key restriction, bypassing any override.
     */
    private void superWherePrimaryKey(Select sel, KodoStateManager sm) {
        // Lets the nested LRS collection, which only holds the mapping as a field, apply the
        // superclass's primary key restriction to its own selects.
        super.wherePrimaryKey(sel, sm);
    }

    /**
     * Proxy iterator for collection result.
     */
    private class ResultIterator
        implements Iterator, Closeable {

        /**
         * Store, fetch configuration and open result that loadProjection uses for each element.
         */
        private final JDBCStoreManager _store;
        private final JDBCFetchConfiguration _fetch;
        private final Result _res;
        /**
         * Tells whether the result holds a row not yet returned; null means not yet checked, so
         * the result is advanced exactly once per element.
         */
        private Boolean _next;

        public ResultIterator(JDBCStoreManager store,
            JDBCFetchConfiguration fetch, Result res) {
            _next = null;
            _store = store;
            _fetch = fetch;
            _res = res;
        }

        /**
         * Only the first call after each element advances the result; an SQLException is rethrown
         * as a datastore exception.
         */
        public boolean hasNext() {
            if (_next == null) {
                try {
                    _next = (_res.next()) ? Boolean.TRUE : Boolean.FALSE;
                } catch (SQLException se) {
                    throw SQLExceptions.getDataStore(se);
                }
            }
            return _next.booleanValue();
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();
            try {
                // Clearing _next before loading makes the following hasNext call move to the next
                // row.
                _next = null;
                return loadProjection(_store, _fetch, _res);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
            // Setting _next to FALSE makes hasNext report false after close without touching the
            // closed result.
            _next = Boolean.FALSE;
            _res.close();
        }
    }

    /**
     * Large result set collection that queries the datastore directly.
     */
    protected static class LRSProxyCollection
        extends AbstractLRSProxyCollection {

        /**
         * Mapping whose columns, dictionary and queries each datastore operation of this
         * collection uses.
         */
        private final AbstractCollectionFieldMapping mapping;

        public LRSProxyCollection(AbstractCollectionFieldMapping mapping) {
            // The ordered flag is true whenever the mapping has an order column, including a
            // default-created one.
            super(mapping.getDeclaredElementType(),
                mapping.getOrderColumn() != null);
            this.mapping = mapping;
        }

        /**
         * Counts the owner's rows with a select limited to the owner's primary key.
         */
        protected int count() {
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
         * Tests membership by counting the owner's rows whose element columns equal obj's
         * datastore value. With one column, obj is compared directly; with several, the value is
         * cast to an Object[] with one entry per column. A null value is compared with IS rather
         * than "=", since SQL equality never matches NULL.
         */
        protected boolean has(Object obj) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);
            obj = mapping.getDataStoreValue(obj);
            Column[] cols = mapping.getColumns();
            Object[] vals = (cols.length == 1) ? null : ((Object[]) obj);
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            Joins joins = sel.newJoins();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(joins.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append(((obj == null) ? " IS " : " = "))
                        .appendValue(obj);
                else
                    sql.append(((vals[i] == null) ? " IS " : " = "))
                        .appendValue(vals[i]);
            }
            sel.where(sql);
            try {
                return store.getCount(sel) > 0;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Each call runs a fresh query through the subclass's getResult with the persistence
         * manager's fetch configuration, and wraps it in a ResultIterator whose close releases the
         * result.
         */
        protected Iterator itr() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
                store.getPersistenceManager().getFetchConfiguration();
            try {
                Result res = mapping.getResult(sm, store, fetch);
                // Uses mapping.new because ResultIterator is an inner class tied to a mapping
                // instance, and this nested class is static.
                return mapping.new ResultIterator(store, fetch, res);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }

        /**
         * Every datastore operation needs an owning state manager; without one a user exception
         * naming the mapping is thrown.
         */
        private KodoStateManager assertOwner() {
            KodoStateManager sm = getOwner();
            if (sm == null)
                throw new UserException(_loc.get("lrs-no-owner", mapping));
            return sm;
        }

        /**
         * count, has and itr all call assertOwner first, so getOwner is not null by the time this
         * runs.
         */
        private JDBCStoreManager getStoreManager() {
            return (JDBCStoreManager) ((KodoPersistenceManagerSPI)
                getOwner().getPersistenceManager()).
                getStoreManager(true);
        }
    }
}
