/*
 * Stores the subclass indicator of a class mapping in one column of the owner's table.
 * fromMappingInfo looks up the named column and checks it against the JDBC type derived from the
 * subclass's getDataStoreTypeCode, while map creates a new jdoClass column; both set the shared
 * column field that the other methods read. insert writes the indicator value of the state
 * manager's class mapping. getClass turns a loaded value back into a class through the abstract
 * getClass overload.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Abstract base class used by class indicator types that map to a column
 * in the data store.
 *
 */
public abstract class ColumnClassIndicator
    extends ClassIndicator {

    static final String ATTR_COL = "column";

    private Column _classColumn = null;

    /**
     * Column that this class indicator maps to.
     */
    public Column getColumn() {
        // Null until fromMappingInfo, map or setColumn runs; toMappingInfo, refSchemaComponents,
        // insert, select and getClass read it with no null check.
        return _classColumn;
    }

    public void setColumn(Column col) {
        _classColumn = col;
    }

    /**
     * Return the data store type code for this indicator.
     */
    protected abstract int getDataStoreTypeCode();

    /**
     * Return the JDBC type for this indicator.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // The indicator never asks for a LOB type, so the size flag passed is false.
        return dict.getJDBCType(getDataStoreTypeCode(), false);
    }

    /**
     * Return the class indicator value to use for the table.
     */
    protected abstract Object getClassIndicator(ClassMapping cls);

    /**
     * Return the class that corresponds to the given indicator value.
     */
    protected abstract Class getClass(Object indicator, ClassLoader loader)
        throws ClassNotFoundException;

    public void toMappingInfo(MappingInfo info) {
        info.addAttribute(ATTR_COL, _classColumn.getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);

        ClassMapping owner = getOwnerMapping();
        Table table = owner.getTable();
        String colName = info.getAttribute(ATTR_COL);
        // A missing table and a missing column both end in "no-cls-col"; a column not compatible
        // with getJDBCType at size 0 fails with "bad-cls-col".
        Column col = (table == null) ? null : table.getColumn(colName);
        if (col == null)
            throw Mappings.invalidMapping("no-cls-col", this,
                ColumnClassIndicator.class);
        if (!col.isCompatible(getJDBCType(), 0))
            throw Mappings.invalidMapping("bad-cls-col", this,
                ColumnClassIndicator.class);

        // The index is checked only when adapting, following the owner's class-indicator-indexed
        // setting.
        if (adapt) {
            Mappings.checkIndex(this, "jdoClass",
                owner.getClassIndicatorIndexed(), new Column[]{col}, Mappings.TRUE);
        }
        _classColumn = col;
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_COL);
    }

    public boolean map() {
        Table table = getOwnerMapping().getTable();
        // Unlike fromMappingInfo, map always creates a jdoClass column in the owner table and
        // always returns true.
        Column col = Mappings.createColumn(this, "jdoClass", getJDBCType(),
            0, table);
        Mappings.checkIndex(this, "jdoClass",
            getOwnerMapping().getClassIndicatorIndexed(),
            new Column[]{col}, Mappings.TRUE);
        _classColumn = col;
        return true;
    }

    public void refSchemaComponents() {
        _classColumn.ref();
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getRow(_classColumn.getTable(), Row.ACTION_INSERT, sm,
            true);
        // The value comes from the mapping of the instance being inserted, so each subclass writes
        // its own indicator.
        Object val = getClassIndicator((ClassMapping) sm.getMetaData());
        row.setObject(_classColumn, val, getDataStoreTypeCode(), null);
    }

    public boolean select(Select sel) {
        sel.select(_classColumn);
        return true;
    }

    public Class getClass(JDBCStoreManager store, Result res)
        throws SQLException, ClassNotFoundException {
        ClassMapping owner = getOwnerMapping();
        // When the column wasn't selected, or the owner has no persistent subclasses, the owner's
        // described type is returned without reading the column.
        if (!res.contains(_classColumn) || owner.getPCSubclasses().length
            == 0)
            return owner.getDescribedType();

        Object obj = res.getObject(_classColumn, getDataStoreTypeCode(),
            null);
        // The raw value, read as the data store type code, is resolved with the store's class
        // loader.
        return getClass(obj, getClassLoader(store));
    }
}
