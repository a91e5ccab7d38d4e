package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Join;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;

/**
 * FieldMapping base class for mappings that may live in a table joined
 * to the owner table by a foreign key.
 */
public abstract class ReferenceFieldMapping
    extends AbstractFieldMapping {

    static final String ATTR_TABLE = "table";
    static final String ATTR_REFJOIN = "ref-join-type";
    static final String ATTR_REFCOL = "ref-column";
    static final String ATTR_REFCONST = "ref-constant";

    private ForeignKey _fk = null;
    /**
     * Join type Join.TYPE_OUTER means an outer join to the referenced table; Join.TYPE_INNER
     * means an inner join.
     */
    private int _joinType = Join.TYPE_INNER;

    public ReferenceFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public ForeignKey getRefForeignKey() {
        return _fk;
    }

    public void setRefForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    public int getRefJoinType() {
        return _joinType;
    }

    public void setRefJoinType(int joinType) {
        _joinType = joinType;
    }

    /**
     * Without a foreign key, the value lives in the owner table itself.
     */
    public Table getTable() {
        if (_fk != null)
            return _fk.getTable();
        return getOwnerTable();
    }

    public void toMappingInfo(MappingInfo info) {
        if (_fk != null) {
            DBDictionary dict = getDBDictionary();
            if (_joinType == Join.TYPE_OUTER)
                info.addAttribute(ATTR_REFJOIN, "outer");
            info.addAttribute(ATTR_TABLE, dict.getFullName(_fk.getTable(),
                true));
            Mappings.setForeignKey(info, "ref", _fk);
        }
    }

    /**
     * Convenience method to populate foreign key value.
     */
    protected void fromMappingInfo(MappingInfo info, boolean adapt,
        boolean fkRequired) {
        super.fromMappingInfo(info, adapt);

        SchemaGroup schema = getMappingRepository().getSchemaGroup();
        String tableName = info.getAttribute(ATTR_TABLE);
        Table table = schema.findTable(tableName);
        // A named table that is not found is always an error; a missing name is an error only when
        // fkRequired is set.
        if (table == null && (tableName != null || fkRequired))
            throw Mappings.invalidMapping("no-ref-table", this,
                ReferenceFieldMapping.class, new Object[]{ tableName });
        if (table == null)
            return;

        Table ownerTable = getOwnerTable();
        _fk = Mappings.getForeignKey(this, info, "ref", table, ownerTable);

        // outer joins are not available with join syntax JOIN_SYNTAX_TRADITIONAL
        String jointype = info.getAttribute(ATTR_REFJOIN);
        if ("outer".equals(jointype)) {
            // Join syntax JOIN_SYNTAX_TRADITIONAL cannot express outer joins, so the request is
            // logged and the join stays inner.
            if (getDBDictionary().getJoinSyntaxConstant()
                == JDBCFetchConfiguration.JOIN_SYNTAX_TRADITIONAL)
                Mappings.log("cant-outer", this, ReferenceFieldMapping.class);
            else
                _joinType = Join.TYPE_OUTER;
        }

        // check index
        if (adapt) {
            // Adapting is the only time the index check and delete action are applied, as _fk is
            // known to be set by this point.
            Mappings.checkIndex(this, getName(), getRefIndexed(),
                _fk.getColumns(), Mappings.DEFAULT);

            // apply on-delete action
            int fkAction = getRefDeleteAction();
            // Action 0 leaves the key's existing delete action and deferral as they are.
            if (fkAction != 0) {
                _fk.setDeleteAction(fkAction);
                _fk.setDeferred(isRefDeleteActionDeferred());
            }
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_TABLE);
        attrs.add(ATTR_REFJOIN);
        attrs.add(ATTR_REFCOL);
        attrs.add(ATTR_REFCONST);
    }

    public void refSchemaComponents() {
        // set up reference if necessary
        if (_fk != null) {
            _fk.ref();
            _fk.refColumns();
        }
    }

    /**
     * Create a foreign key to the primary key of the owner table.
     */
    protected void createRefForeignKey(Table table) {
        Table ownerTable = getOwnerTable();
        DBDictionary dict = getDBDictionary();
        _fk = table.addForeignKey(dict.getValidForeignKeyName(getName() 
            + "_ref", table, ownerTable));
        // Each owner primary key column is copied with the same type, size and digits, so the join
        // columns match their targets.
        Column[] pkCols = getNonVirtualOwner().getPrimaryKeyColumns();
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(pkCols[i].getName(),
                table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());

            _fk.join(col, pkCols[i]);
        }

        // apply on-delete action
        int deleteAction = getRefDeleteAction();
        if (deleteAction != 0)
            _fk.setDeleteAction(deleteAction);
        // Deferral is set even when the delete action is 0, unlike in fromMappingInfo.
        _fk.setDeferred(isRefDeleteActionDeferred());

        // check index
        Mappings.checkIndex(this, getName(), getRefIndexed(),
            _fk.getColumns(), Mappings.TRUE);
    }

    protected void join(Joins joins, boolean toMany) {
        if (_fk != null) {
            if (_joinType == Join.TYPE_OUTER)
                joins.outerJoin(_fk, true, toMany);
            else
                joins.join(_fk, true, toMany);
        }
    }

    protected Joins getSelectJoins(Select sel) {
        if (_fk == null)
            return null;
        Joins joins = sel.newJoins();
        if (_joinType == Join.TYPE_OUTER)
            joins.outerJoin(_fk, true, false);
        else
            joins.join(_fk, true, false);
        return joins;
    }

    protected void wherePrimaryKey(Select sel, KodoStateManager sm) {
        if (_fk != null)
            sel.whereForeignKey(_fk, sm.getObjectId(true, true),
                getNonVirtualOwner());
        else
            sel.wherePrimaryKey(sm.getObjectId(true, true), getNonVirtualOwner());
    }

    protected Row getJoinedRow(RowManager rm, int action, KodoStateManager sm,
        boolean nullEmbedded)
        throws SQLException {
        Row row;
        // Inner-joined or owner-table values, and deletes, use a single row with the requested
        // action.
        if (_fk == null || _joinType != Join.TYPE_OUTER || action == Row.ACTION_DELETE) {
            row = rm.getRow(getTable(), action, sm, true);
        } else {
            // for ACTION_UPDATE on an outer-joined table, first remove any
            // existing joined row
            if (action == Row.ACTION_UPDATE) {
                // For ACTION_UPDATE on an outer-joined table, the old joined row is deleted first
                // so the new value can be inserted fresh rather than updated.
                row = rm.getRow(getTable(), Row.ACTION_DELETE, sm, true);
                whereRefForeignKey(sm, row);
            }

            // only write a joined row for non-null values
            if (nullEmbedded || isNullValue(sm))
                row = null;
            else {
                row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            }
        }

        if (row != null) {
            // if creating new row, set foreign key; otherwise set it in where
            // clause
            if (row.getAction() == Row.ACTION_INSERT)
                setRefForeignKey(sm, row);
            else
                whereRefForeignKey(sm, row);
        }
        return row;
    }

    protected void setRefForeignKey(KodoStateManager sm, Row row)
        throws SQLException {
        if (_fk != null)
            row.setForeignKey(_fk, sm);
    }

    protected void whereRefForeignKey(KodoStateManager sm, Row row)
        throws SQLException {
        if (_fk != null)
            row.whereForeignKey(_fk, sm);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // remove the row joined by the foreign key
        if (_fk != null) {
            // Deletes the joined row matched by the foreign key; with no foreign key the owner row
            // deletion covers the value.
            Row row = rm.getRow(getTable(), Row.ACTION_DELETE, sm, true);
            row.whereForeignKey(_fk, sm);
        }
    }

    /**
     * Return true if the value of this mapping is null. Different from
     * {@link KodoStateManager#fetchObject} == null because primitives
     * are always non-null, but may have a default value that is
     * equivalent to null for the purposes of this method.
     */
    private boolean isNullValue(KodoStateManager sm) {
        switch (getTypeCode()) {
            case JDOTypes.BOOLEAN:
                return !sm.fetchBoolean(getIndex());
            case JDOTypes.BYTE:
                return sm.fetchByte(getIndex()) == 0;
            case JDOTypes.CHAR:
                return sm.fetchChar(getIndex()) == 0;
            case JDOTypes.DOUBLE:
                return sm.fetchDouble(getIndex()) == 0;
            case JDOTypes.FLOAT:
                return sm.fetchFloat(getIndex()) == 0;
            case JDOTypes.INT:
                return sm.fetchInt(getIndex()) == 0;
            case JDOTypes.LONG:
                return sm.fetchLong(getIndex()) == 0;
            case JDOTypes.SHORT:
                return sm.fetchShort(getIndex()) == 0;
            case JDOTypes.STRING:
                return sm.fetchString(getIndex()) == null;
            default:
                return sm.fetchObject(getIndex()) == null;
        }
    }
}
