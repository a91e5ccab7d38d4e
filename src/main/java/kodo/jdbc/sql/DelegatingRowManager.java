package kodo.jdbc.sql;

import java.sql.SQLException;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * Row manager that forwards every call to another row manager; subclasses override what they
 * change.
 */
public class DelegatingRowManager
    implements RowManager
{
    /**
     * Never reassigned, so anything a subclass does not override behaves exactly as in the
     * delegate.
     */
    private final RowManager _mgr;

    /**
     * The delegate is stored as given; a null one fails only on the first forwarded call.
     */
    public DelegatingRowManager(RowManager mgr) {
        _mgr = mgr;
    }

    /**
     * The row manager calls are forwarded to.
     */
    public RowManager getDelegate() {
        return _mgr;
    }

    public Row getRow(Table table, int action, KodoStateManager sm,
        boolean create) {
        return _mgr.getRow(table, action, sm, create);
    }

    public Row getSecondaryRow(Table table, int action) {
        return _mgr.getSecondaryRow(table, action);
    }

    public void flushSecondaryRow(Row row)
        throws SQLException {
        _mgr.flushSecondaryRow(row);
    }

    public Row getAllRows(Table table, int action) {
        return _mgr.getAllRows(table, action);
    }

    public void flushAllRows(Row row)
        throws SQLException {
        _mgr.flushAllRows(row);
    }
}
