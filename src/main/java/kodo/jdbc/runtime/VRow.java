/*
 * Holds a row's primary-key state manager, whether the row sits in a dependency graph, and a
 * failed object. setPrimaryKey and wherePrimaryKey only record the state manager and a flag; the
 * key values are written into the row later, in generateSQL. setObjectInternal rejects a second,
 * different value for a column, and copyInto carries the key state manager and flags over to
 * another VRow.
 */
package kodo.jdbc.runtime;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.SQLExceptions;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import org.apache.commons.lang.ObjectUtils;

import serp.util.Localizer;

/**
 * Row tracking special Kodo validation information, including the
 * primary key state manager and whether it is dependent or not.
 *
 */
class VRow
    extends FKTrackingRow {

    /**
     * Bit flags held in _pkFlags; both may be set at once, giving 3.
     */
    private static final int PK_SET = 1;
    private static final int PK_WHERE = 2;

    private static final Localizer _loc = Localizer.forPackage(VRow.class);

    private Object _failed = null;
    private KodoStateManager _pk = null;
    private int _pkFlags = 0;
    private boolean _dependent = false;

    public VRow(Table table, int action, KodoStateManager owner, boolean fks) {
        super(table, action, fks);
        _pk = owner;
    }

    protected String generateSQL(DBDictionary dict) {
        // Key values are resolved from the recorded state manager only here, when the SQL is
        // built; an SQLException becomes a fatal data store exception.
        if (_pkFlags != 0)
            try {
                if ((_pkFlags & PK_SET) > 0)
                    super.setPrimaryKey(_pk);
                if ((_pkFlags & PK_WHERE) > 0)
                    super.wherePrimaryKey(_pk);
            } catch (SQLException se) {
                throw SQLExceptions.getFatalDataStore(se);
            }
        return super.generateSQL(dict);
    }

    public Object getFailedObject() {
        return _failed;
    }

    public void setFailedObject(Object failed) {
        _failed = failed;
    }

    protected void setObjectInternal(Column col, Object val, int metaType,
        Object arg) throws SQLException {
        // A column may be set again only to an equal value; a prior RowImpl.NULL accepts only null
        // again. Any other value throws a user exception naming both values and their classes.
        Object prev = getSet(col);
        if (prev != null && ((prev == RowImpl.NULL) ? val != null
            : !ObjectUtils.equals(prev, val)))
            throw new FatalUserException(_loc.get("diff-values",
                new Object[]{ col.getFullName(),
				(prev == null) ? null : prev.getClass().getName(), prev,
				(val == null) ? null : val.getClass().getName(), val }));
        super.setObjectInternal(col, val, metaType, arg);
    }

    public boolean isDependent() {
        return _dependent;
    }

    /**
     * Dependent rows are skipped by the plain row flush and written in graph order instead.
     */
    public void setDependent(boolean dependent) {
        _dependent = dependent;
    }

    public KodoStateManager getPrimaryKey() {
        return _pk;
    }

    public void setPrimaryKey(KodoStateManager sm) throws SQLException {
        _pk = sm;
        _pkFlags |= PK_SET;
    }

    public void wherePrimaryKey(KodoStateManager sm) throws SQLException {
        _pk = sm;
        _pkFlags |= PK_WHERE;
    }

    protected RowImpl newInstance(Table table, int action) {
        // The new row shares _pk but starts with no flags.
        return new VRow(table, action, _pk, isTrackingFKs());
    }

    protected void copyInto(RowImpl row, boolean whereOnly) {
        super.copyInto(row, whereOnly);
        if (!(row instanceof VRow))
            return;
        VRow vrow = (VRow) row;

        vrow._pk = _pk;
        // With whereOnly, only PK_WHERE is copied, so flags 3 become 2.
        if ((_pkFlags & PK_WHERE) > 0)
            vrow._pkFlags |= PK_WHERE;
        if (!whereOnly && (_pkFlags & PK_SET) > 0)
            vrow._pkFlags |= PK_SET;
    }
}
