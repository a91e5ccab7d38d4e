/*
 * Maps a field whose contents are rows of another table tied to the owner by a foreign key, plus
 * an optional integer meta column in the owner's table that tells a null value from an empty one.
 * The container-meta extension ("true", "false" or unset) decides whether map() or fromMappingInfo
 * creates, keeps or drops that column, and the result is kept in _metaColumn, which every later
 * step reads. On writes the column gets 0 for a null value and 1 otherwise; on reads, select adds
 * it and load stores null when it reads 0. Query helpers test the column directly or, when there
 * is none, fall back to a correlated COUNT(*) subquery.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

public abstract class ContainerFieldMapping
    extends ReferenceFieldMapping {

    /**
     * Extension key whose value is the string "true" or "false"; see getContainerMeta for how
     * other values are read.
     */
    public static final String CONTAINER_META = "jdbc-container-meta";
    /**
     * MappingInfo attribute holding the meta column's name; toMappingInfo writes it and
     * fromMappingInfo reads it back.
     */
    static final String ATTR_METACOL = "meta-column";

    /**
     * Null means no meta column, so null and empty values cannot be told apart and the SQL helpers
     * use the COUNT(*) subquery instead.
     */
    private Column _metaColumn = null;

    public ContainerFieldMapping(FieldMetaData owner) {
        super(owner);
    }

    /**
     * The column that indicates if this field is <code>null</code>.
     */
    public Column getMetaDataColumn() {
        return _metaColumn;
    }

    /**
     * The column that indicates if this field is <code>null</code>.
     */
    public void setMetaDataColumn(Column col) {
        _metaColumn = col;
    }

    /**
     * Whether to maintain meta-data to allow null collections in addition
     * to empty ones: {@link Mappings#TRUE} for true, {@link Mappings#FALSE} for false,
     * {@link Mappings#DEFAULT} if unset.
     */
    public int getContainerMeta() {
        // Only the exact strings "true" and "false" count; null, "TRUE" or any other text gives
        // DEFAULT.
        String val = getStringExtension(CONTAINER_META);
        if ("true".equals(val))
            return Mappings.TRUE;
        if ("false".equals(val))
            return Mappings.FALSE;
        return Mappings.DEFAULT;
    }

    /**
     * Whether to maintain meta-data to allow null collections in addition
     * to empty ones: {@link Mappings#TRUE} for true, {@link Mappings#FALSE} for false,
     * anything else to unset.
     */
    public void setContainerMeta(int meta) {
        // The old value is always removed first, so any value other than TRUE or FALSE leaves the
        // extension unset.
        removeExtension(CONTAINER_META);
        if (meta == Mappings.TRUE)
            addExtension(CONTAINER_META, "true");
        else if (meta == Mappings.FALSE)
            addExtension(CONTAINER_META, "false");
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // The attribute is written only when a column exists, so a later fromMappingInfo sees a
        // null name for a field without one.
        if (_metaColumn != null)
            info.addAttribute(ATTR_METACOL, _metaColumn.getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, true);
        String metaName = info.getAttribute(ATTR_METACOL);
        Column metaColumn = getOwnerTable().getColumn(metaName);
        int containerMeta = getContainerMeta();

        // In adapt mode the schema is changed to agree with the extension; otherwise any mismatch
        // between extension and stored info throws.
        if (adapt) {
            // if metadata should not be managed, set the column to null
            if (containerMeta == Mappings.FALSE && metaColumn != null) {
                Mappings.log("marked-no-meta", this, ContainerFieldMapping.class);
                metaColumn = null;
            } else if (containerMeta == Mappings.TRUE && metaColumn == null) {
                Mappings.log("marked-meta", this, ContainerFieldMapping.class);
                // With no stored name the column is named after the field, e.g. field "items"
                // gives "items_meta", which createMetaColumn may still alter through the
                // dictionary.
                if (metaName == null)
                    metaName = getName() + "_meta";
                metaColumn = createMetaColumn(metaName, getOwnerTable());
            }
        } else {
            if (containerMeta == Mappings.TRUE && metaName == null)
                throw Mappings
                    .invalidMapping("marked-meta", this, ContainerFieldMapping.class);
            if (containerMeta == Mappings.FALSE && metaName != null)
                throw Mappings.invalidMapping("marked-no-meta", this,
                    ContainerFieldMapping.class);
            // A name was recorded but the owner table has no column of that name.
            if (metaName != null && metaColumn == null)
                throw Mappings.invalidMapping("no-meta-col", this,
                    ContainerFieldMapping.class);
        }
        // Checked in both modes because the column only ever receives the integers 0 and 1 through
        // setInt.
        if (metaColumn != null && !metaColumn.isCompatible(Types.INTEGER, 0))
            throw Mappings.invalidMapping("bad-meta-col", this,
                ContainerFieldMapping.class);
        _metaColumn = metaColumn;
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_METACOL);
    }

    public void addExtensionKeys(Collection attrs) {
        super.addExtensionKeys(attrs);
        attrs.add(CONTAINER_META);
    }

    public boolean map() {
        Column metaColumn = null;
        // Only an explicit TRUE creates the column; FALSE and DEFAULT both leave the field without
        // one, discarding any earlier column.
        if (getContainerMeta() == Mappings.TRUE)
            metaColumn = createMetaColumn(getName() + "_meta", getOwnerTable());
        _metaColumn = metaColumn;

        return true;
    }

    private Column createMetaColumn(String name, Table table) {
        DBDictionary dict = getDBDictionary();
        // The requested name passes through the dictionary so it is legal in the owner table, and
        // the type comes from the dictionary's mapping for CHAR.
        Column metaColumn = table.addColumn(dict.getValidColumnName(name, table));
        metaColumn.setType(dict.getJDBCType(Types.CHAR, false));

        return metaColumn;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // Counts the meta column as referenced along with whatever the superclass references.
        if (_metaColumn != null)
            _metaColumn.ref();
    }

    public void appendIsEmpty(SQLBuffer sql, Joins joins) {
        // Empty means not null and no related rows, e.g. "t0.items_meta <> ? AND 0 = (SELECT
        // COUNT(*) ...)" with 0 bound; without the column only the count is tested.
        if (_metaColumn != null)
            sql.append(joins.getColumnAlias(_metaColumn)).append(" <> ").appendValue(
                ZERO).append(" AND ");
        checkEmpty(sql, joins, true);
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        // Without a meta column a null value is stored the same as an empty one, so the null test
        // is the empty test.
        if (_metaColumn != null)
            sql.append(joins.getColumnAlias(_metaColumn)).append(" = ").appendValue(
                ZERO);
        else
            checkEmpty(sql, joins, true);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        if (_metaColumn != null)
            sql.append(joins.getColumnAlias(_metaColumn)).append(" <> ").appendValue(
                ZERO);
        else
            checkEmpty(sql, joins, false);
    }

    /**
     * Appends "0 = (SELECT COUNT(*) FROM T WHERE ...)" for empty or "0 < (...)" for not empty,
     * where the WHERE joins the related table to the outer query's aliased owner row.
     */
    private void checkEmpty(SQLBuffer sql, Joins joins, boolean empty) {
        if (empty)
            sql.append("0 = ");
        else
            sql.append("0 < ");
        String fullTable = getDBDictionary().getFullName(getTable());
        sql.append("(SELECT COUNT(*) FROM ").append(fullTable).append(" WHERE ");

        Column[] cols = getRefForeignKey().getColumns();
        Column[] pks = getRefForeignKey().getPrimaryKeyColumns();
        // count spans all three loops so " AND " goes only between conditions, e.g. two key
        // columns and one constant column give "T.a = t0.x AND T.b = t0.y AND T.c = ?".
        int count = 0;
        for (int i = 0; i < cols.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            // Each foreign key column is paired with the primary key column at the same index, so
            // the two arrays must be in matching order.
            sql.append(fullTable).append(".").append(cols[i]).append(" = ").append(
                joins.getColumnAlias(pks[i]));
        }

        cols = getRefForeignKey().getConstantColumns();
        for (int i = 0; i < cols.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            sql.append(fullTable).append(".").append(cols[i]).append(" = ").appendValue(
                getRefForeignKey().getConstant(cols[i]));
        }

        pks = getRefForeignKey().getConstantPrimaryKeyColumns();
        for (int i = 0; i < pks.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            // Constant primary key columns belong to the outer row, so they are compared through
            // their join alias rather than the subquery table.
            sql.append(joins.getColumnAlias(pks[i])).append(" = ").appendValue(
                getRefForeignKey().getPrimaryKeyConstant(pks[i]));
        }

        sql.append(")");
    }

    public void join(Joins joins) {
        super.join(joins, true);
    }

    public boolean containsSelectTables(Select sel) {
        // True only when the meta column's table is already among the select's tables.
        return _metaColumn != null && sel.getSelectedTables().contains(
            _metaColumn.getTable());
    }

    public boolean supportsTwoPartSelect() {
        // A two-part select is offered only with a meta column, since that column is all select
        // ever reads.
        return _metaColumn != null;
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eager) {
        // Returns 1 after adding the meta column to the select, and -1 when there is nothing to
        // select.
        if (_metaColumn != null) {
            sel.select(_metaColumn);
            return 1;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Only a stored 0 sets the field to null; 1, or a result lacking the column, leaves the
        // field unchanged.
        if (_metaColumn != null && res.contains(_metaColumn)) {
            if (res.getInt(_metaColumn) == 0)
                sm.storeObject(getIndex(), null);
            return;
        }
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // ACTION_INSERT is passed on insert and ACTION_UPDATE on update;
        // the flag reflects whether the field value is null.
        updateMetaColumn(sm, rm, Row.ACTION_INSERT, sm.fetchObject(getIndex()));
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        updateMetaColumn(sm, rm, Row.ACTION_UPDATE, sm.fetchObject(getIndex()));
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // nothing to do
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Writes 0 so the field reads back as null.
        updateMetaColumn(sm, rm, Row.ACTION_UPDATE, null);
    }

    private void updateMetaColumn(KodoStateManager sm, RowManager rm,
        int action, Object val)
        throws SQLException {
        if (_metaColumn == null)
            return;
        // The row is fetched for the owner table, where the meta column lives, not for the related
        // table.
        Row row = rm.getRow(getOwnerTable(), action, sm, true);
        // Any non-null value, an empty container included, is written as 1, which is what lets an
        // empty value be told apart from null.
        if (val == null)
            row.setInt(_metaColumn, 0);
        else
            row.setInt(_metaColumn, 1);
    }

    /**
     * Bound as a parameter value in the null and empty tests.
     */
    private static final Integer ZERO = new Integer(0);
}
