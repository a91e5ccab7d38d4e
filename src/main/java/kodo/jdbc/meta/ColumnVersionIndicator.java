/*
 * Maps an object's optimistic-lock version onto one or more table columns, one per lock group
 * found in the owner's field metadata, and reads, writes and compares those versions during JDBC
 * persistence. gatherLockGroupNames fills a shared map from lock-group name to column once; map()
 * or fromMappingInfo() then resolve each entry to a column and build the column array with the
 * default group first. Most other methods dereference that array, so one of those two must run
 * first. With a single column the state manager holds a plain version value, and with several it
 * holds an Object[] in column order; private helpers convert between the two shapes. Subclasses
 * supply the data-store type code, how a version advances and when a stale version forces a
 * refresh.
 */
package kodo.jdbc.meta;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * An abstract {@link VersionIndicator} based on
 * the values of {@link Column}s. Uses one version column per lock group;
 * the "default" lock group is mapped through the "column" attribute and
 * every other lock group through a "[NAME]-column" attribute.
 */
public abstract class ColumnVersionIndicator
    extends VersionIndicator {

    /**
     * Attribute name for the "default" lock group; every other group uses its name plus "-column",
     * built by the same concatenation in three places.
     */
    static final String ATTR_COL = "column";
    /**
     * Message bundle for this package, located through the cached Class object, which classForName
     * loads on first use.
     */
    private static final Localizer _loc = Localizer
            .forPackage(ColumnVersionIndicator.columnVersionIndicatorClass == null
                           ? (ColumnVersionIndicator.columnVersionIndicatorClass = classForName(
                                 "kodo.jdbc.meta.ColumnVersionIndicator"))
                           : ColumnVersionIndicator.columnVersionIndicatorClass);

    /**
     * Version columns with the default group's column at index 0 and the others in map iteration
     * order; null until setColumn, map or fromMappingInfo runs.
     */
    private Column[] _versionCols = null;
    /**
     * Keys are lock-group names and values their columns, null until mapping resolves them;
     * because it is a HashMap, the order of non-default columns is unspecified.
     */
    private final Map _lockNamesMap = new HashMap();

    // indicates whether gatherLockGroupNames() has been called
    private boolean _gathered = false;

    /**
     * Return the type code of the version values in the data store.
     */
    protected abstract int getDataStoreTypeCode();

    /**
     * Both map() and fromMappingInfo() use this JDBC type, to create new columns and to check
     * existing ones.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getDataStoreTypeCode(), false);
    }

    /**
     * Return the next version for the given version.
     */
    protected abstract Object getNextVersion(Object version);

    /**
     * Return true if the dirty in-memory object needs to be refreshed given
     * the in-memory version, which is the version of the object read
     * from the data store, and the version of the object in the data store.
     */
    protected abstract boolean needsRefresh(Object memVersion,
        Object dbVersion);

    /**
     * Compare two versions: 3 if equal, 2 if the first is earlier,
     * 1 if the first is later, 4 if either is null.
     */
    public int compareVersion(Object v1, Object v2) {
        // The same reference, including two nulls, counts as equal.
        if (v1 == v2)
            return 3;
        if (v1 == null || v2 == null)
            return 4;

        // In the multi-column loop the first earlier column ends the scan, so any earlier column
        // yields 2 even if another is later: [5,3] against [4,7] sets later at index 0, then
        // breaks as earlier at index 1 and returns 2.
        boolean earlier = false;
        boolean later = false;
        // A single column means the versions are plain Comparable values rather than arrays.
        if (_versionCols.length == 1) {
            int compared = ((Comparable) v1).compareTo(v2);
            if (compared < 0)
                earlier = true;
            else if (compared > 0)
                later = true;
        } else {
            Object[] versions1 = (Object[]) v1;
            Object[] versions2 = (Object[]) v2;
            for (int i = 0; i < _versionCols.length; i++) {
                int compared = ((Comparable) versions1[i]).compareTo(versions2[i]);
                if (compared < 0) {
                    earlier = true;
                    break;
                } else if (compared > 0) {
                    later = true;
                }
            }
        }

        if (earlier)
            return 2;
        if (later)
            return 1;
        return 3;
    }

    /**
     * Return the first column in this indicator, or null if none.
     */
    public Column getColumn() {
        if (_versionCols != null && _versionCols.length > 0) {
            return _versionCols[0];
        }

        return null;
    }

    /**
     * Return the columns used by this indicator, or null if none.
     */
    public Column[] getColumns() {
        return _versionCols;
    }

    /**
     * Sets the version column used by this indicator. This method
     * overwrites any previous columns associated with this indicator.
     */
    public void setColumn(Column col) {
        // Afterwards only the "default" key remains, so toMappingInfo writes just the "column"
        // attribute.
        _lockNamesMap.clear();
        _lockNamesMap.put("default", col);
        _versionCols = new Column[]{col};
    }

    public void toMappingInfo(MappingInfo info) {
        if (_versionCols.length == 0) {
            return;
        }

        Iterator itr = _lockNamesMap.entrySet().iterator();
        Map.Entry entry;
        String colName;
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            colName = ((Column) (entry.getValue())).getName();
            // A lock group named "price" is written as attribute "price-column"; the default group
            // uses plain "column".
            if ("default".equals(entry.getKey())) {
                info.addAttribute(ATTR_COL, colName);
            } else {
                info.addAttribute(entry.getKey() + "-" + ATTR_COL, colName);
            }
        }

    }

    /**
     * Resolves each lock group's attribute to an existing column on the owner's table, rejecting
     * missing, type-incompatible or repeated columns with an invalid-mapping error.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        gatherLockGroupNames();

        Table table = getOwnerMapping().getTable();
        LinkedList cols = new LinkedList();
        Iterator itr = _lockNamesMap.entrySet().iterator();
        Map.Entry entry;
        boolean def;
        String attr, cname;
        Column col;
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            def = "default".equals(entry.getKey());
            attr = (def) ? ATTR_COL : entry.getKey() + "-" + ATTR_COL;
            cname = info.getAttribute(attr);
            // A missing table or an unknown column name both leave col null and are reported as
            // no-vers-col.
            col = (table == null) ? null : table.getColumn(cname);
            if (col == null) {
                throw Mappings.invalidMapping(
                    "no-vers-col", this, ColumnVersionIndicator.class,
                    new Object[]{attr, cname});
            }
            if (!col.isCompatible(getJDBCType(), 0)) {
                throw Mappings.invalidMapping(
                    "bad-vers-col", this, ColumnVersionIndicator.class,
                    new Object[]{attr, cname});
            }
            // One column named for two lock groups is rejected, so each group's version advances
            // independently.
            if (cols.contains(col)) {
                throw Mappings.invalidMapping(
                    "dup-vers-col", this, ColumnVersionIndicator.class,
                    new Object[]{attr, cname});
            }

            entry.setValue(col);
            if (def) {
                // Putting the default column first keeps getColumn and the single-column paths
                // pointing at it.
                cols.addFirst(col);
            } else {
                cols.add(col);
            }
        }
        _versionCols = (Column[]) cols.toArray(new Column[cols.size()]);
        // When adapting, a lone column is checked as one index, while several columns each get
        // their own single-column index check.
        if (adapt && (_versionCols.length == 1)) {
            Mappings.checkIndex(this, "jdoVersion",
                getOwnerMapping().getVersionIndicatorIndexed(), _versionCols, Mappings.TRUE);
        } else {
            if (adapt) {
                for (int i = 0; i < _versionCols.length; i++) {
                    Mappings.checkIndex(this, "jdoVersion",
                            getOwnerMapping().getVersionIndicatorIndexed(),
                            new Column[]{_versionCols[i]}, Mappings.TRUE);
                }
            }
        }
    }

    /**
     * Always advertises "column", plus one "<group>-column" attribute for each non-default lock
     * group.
     */
    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_COL);
        gatherLockGroupNames();
        Iterator itr = _lockNamesMap.keySet().iterator();
        String prefix;
        while (itr.hasNext()) {
            prefix = (String) itr.next();
            if (!"default".equals(prefix))
                attrs.add(prefix + "-" + ATTR_COL);
        }
    }

    /**
     * Creates new columns instead of looking them up: "jdoVersion" for the default group and
     * "<group>Version" for others, so group "price" gets column "priceVersion".
     */
    public boolean map() {
        gatherLockGroupNames();
        Table table = getOwnerMapping().getTable();
        LinkedList cols = new LinkedList();

        Iterator itr = _lockNamesMap.entrySet().iterator();
        Map.Entry entry;
        boolean def;
        String colName;
        Column col;
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            def = "default".equals(entry.getKey());
            colName = (def) ? "jdoVersion" :
                entry.getKey() + "Version";
            col = Mappings.createColumn(this, colName,
                getJDBCType(), 0, table);
            entry.setValue(col);
            if (def) {
                cols.addFirst(col);
            } else {
                cols.add(col);
            }
        }

        _versionCols = (Column[]) cols.toArray(new Column[cols.size()]);
        // Several columns are index-checked one by one; a single column is checked on its own
        // afterwards.
        if (_versionCols.length != 1) {
            for (int i = 0; i < _versionCols.length; i++) {
                Mappings.checkIndex(this, "jdoVersion",
                        getOwnerMapping().getVersionIndicatorIndexed(),
                        new Column[]{_versionCols[i]}, Mappings.TRUE);
            }
            return true;
        }
        Mappings.checkIndex(this, "jdoVersion",
            getOwnerMapping().getVersionIndicatorIndexed(), _versionCols, Mappings.TRUE);
        return true;
    }

    /**
     * Iterate over the owner's field metadata, collecting the names of
     * the lock groups from the fields.
     */
    private void gatherLockGroupNames() {
        // Running twice would put null again for every group and erase columns already resolved
        // into the map.
        if (_gathered == true) {
            return;
        }
        _gathered = true;

        ClassMapping owner = getOwnerMapping();
        FieldMetaData[] fmds = owner.getMetaData().getFields();
        String lg;
        for (int i = 0; i < fmds.length; i++) {
            lg = fmds[i].getLockGroup();
            // Fields in group "none" take part in no version column.
            if (!"none".equals(lg)) {
                _lockNamesMap.put(lg, null);
            }
        }

        // by default we have a lock group called default
        if (_lockNamesMap.size() == 0) {
            _lockNamesMap.put("default", null);
        }
    }

    /**
     * Calls ref() on every version column, in column order.
     */
    public void refSchemaComponents() {
        for (int i = 0; i < _versionCols.length; i++) {
            _versionCols[i].ref();
        }
    }

    /**
     * Reads the stored version columns by primary key and installs them as the in-memory version;
     * returns true only when the row exists and no column needs a refresh.
     */
    public boolean synchVersion(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        Select sel = new Select(store.getConfiguration());
        for (int i = 0; i < _versionCols.length; i++) {
            sel.select(_versionCols[i]);
        }
        sel.wherePrimaryKey(sm.getObjectId(true, true), getOwnerMapping());

        Result res = store.getResult(sel);
        try {
            if (res.next()) {
                Object[] mem = getVersion(sm);
                Object[] db = new Object[_versionCols.length];

                boolean needsRefresh = false;
                for (int i = 0; i < _versionCols.length; i++) {
                    db[i] =
                     res.getObject(_versionCols[i], getDataStoreTypeCode(), null);
                    // needsRefresh is called before the ||, so every column is read and compared
                    // rather than stopping at the first stale one.
                    needsRefresh = needsRefresh(versionElement(mem, i), db[i]) || needsRefresh;
                }
                // The database version replaces the in-memory one even when a refresh is needed.
                setVersion(sm, db);
                return !needsRefresh;
            }
            return false;
        } finally {
            res.close();
        }
    }

    public boolean select(Select sel) {
        for (int i = 0; i < _versionCols.length; i++) {
            sel.select(_versionCols[i]);
        }
        return true;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, Result res)
        throws SQLException {
        // Leaves the version untouched unless the result holds every version column; the first
        // column is tested up front and the rest inside the loop.
        if (!res.contains(_versionCols[0]))
            return;
        boolean contains = true;
        Object[] version = new Object[_versionCols.length];
        for (int i = 0; i < _versionCols.length; i++) {
            if (!res.contains(_versionCols[i])) {
                return;
            }
            version[i] =
                res.getObject(_versionCols[i], getDataStoreTypeCode(), null);
        }
        setVersion(sm, version);
    }

    /**
     * Each column's new value comes from getNextVersion applied to the matching in-memory element,
     * which is null when the object has no version yet.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getRow(getOwnerMapping().getTable(), Row.ACTION_INSERT, sm,
			    true);
        Object[] version = getVersion(sm);
        Object[] next = new Object[_versionCols.length];
        for (int i = 0; i < _versionCols.length; i++) {
            next[i] = getNextVersion(versionElement(version, i));
            row.setObject(_versionCols[i], next[i], getDataStoreTypeCode(),
              null);
        }
        // Stored as the next version, not the current one.
        setNextVersion(sm, next);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        change(sm, rm, Row.ACTION_UPDATE);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        change(sm, rm, Row.ACTION_DELETE);
    }

    /**
     * Flush updates (ACTION_UPDATE) and deletes (ACTION_DELETE).
     */
    private void change(KodoStateManager sm, RowManager rm, int action)
        throws SQLException {
        // Picks the columns to guard and advance: all of them for deletes or a single column,
        // otherwise only the groups of dirty fields.
        Collection cols;
        if (_versionCols.length == 1 || action == Row.ACTION_DELETE) {
            cols = Arrays.asList(_versionCols);
        } else {
            cols = new HashSet(_versionCols.length);
            FieldMetaData[] fmds =
                sm.getMetaData().getFields();
            BitSet dirty = sm.getDirty();
            for (int i = 0; i < fmds.length; i++) {
                // Dirty bit i is matched to field i of the same metadata array.
                if (dirty.get(i) && !"none".equals(fmds[i].getLockGroup())) {
                    Column col =
                        (Column) _lockNamesMap.get(fmds[i].getLockGroup());
                    // A lock group not present when the names were gathered has no column and
                    // fails the flush.
                    if (col == null) {
                        //lock groups added at runtime does not have support
                        throw new FatalUserException(
                            _loc.get("new-lock-group", fmds[i], fmds[i].getLockGroup()));
                    }
                    cols.add(col);
                }
            }

            // no lock group was touched; keep the current version
            if (cols.isEmpty()) {
                sm.setNextVersion(sm.getVersion());
                return;
            }
        }

        Object[] cur = getVersion(sm);
        Object[] next =
            (action == Row.ACTION_DELETE) ? null :
                new Object[_versionCols.length];
        Row row = rm.getRow(getOwnerMapping().getTable(), action, sm, true);
        row.setFailedObject(sm.getPersistenceCapable());
        for (int i = 0; i < _versionCols.length; i++) {
            if (cols.contains(_versionCols[i])) {
                // Only a non-null current value becomes a WHERE condition, so a column with no
                // known version is not guarded.
                if (versionElement(cur, i) != null) {
                    row.whereObject(_versionCols[i], versionElement(cur, i),
                        getDataStoreTypeCode(), null);
                }
                // With columns [jdoVersion, priceVersion], current [3,7] and only a "price" field
                // dirty, priceVersion gets WHERE 7 and is set to the next version of 7, while
                // next[0] stays 3.
                if (action != Row.ACTION_DELETE) {
                    next[i] = getNextVersion(versionElement(cur, i));
                    row.setObject(_versionCols[i], next[i],
                        getDataStoreTypeCode(), null);
                }
            } else if (action != Row.ACTION_DELETE) {
                next[i] = versionElement(cur, i);
            }
        }

        // Deletes produce no next version, since next is null for them.
        if (action != Row.ACTION_DELETE)
            setNextVersion(sm, next);
    }

    /**
     * Versions pass through unchanged; the cast requires the stored value to be Serializable.
     */
    public Serializable detachVersion(Object version) {
        return (Serializable) version;
    }

    public Object attachVersion(Serializable version) {
        return version;
    }

    /**
     * A null version yields null for every index, as for an object not yet versioned.
     */
    private Object versionElement(Object[] version, int i) {
        return version == null ? null : version[i];
    }

    /**
     * Wraps a single-column value in a one-element array so callers can always index by column.
     */
    private Object[] getVersion(KodoStateManager sm) {
        Object v = sm.getVersion();
        if (_versionCols.length > 1) {
            return (Object[]) v;
        }
        return new Object[]{v};
    }

    /**
     * Unwraps to a plain value for a single column, mirroring getVersion.
     */
    private void setNextVersion(KodoStateManager sm, Object[] version) {
        if (_versionCols.length > 1) {
            sm.setNextVersion(version);
        } else {
            sm.setNextVersion(version[0]);
        }
    }

    private void setVersion(KodoStateManager sm, Object[] version) {
        if (_versionCols.length > 1) {
            sm.setVersion(version);
        } else {
            sm.setVersion(version[0]);
        }
    }

    /**
     * Load the named class, reporting a missing class as
     * {@link NoClassDefFoundError}.
     */
    static Class classForName(String name) {
        // Turns ClassNotFoundException into NoClassDefFoundError with the same message, so the
        // static initializer needs no checked-exception handling.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // cached Class object for this class
    static Class columnVersionIndicatorClass;
}
