package kodo.jdbc.runtime;

import java.sql.SQLException;

import kodo.jdbc.sql.Row;

/**
 * Row manager for flushes that need no foreign key or auto-increment ordering and no
 * batching: secondary and all-row statements are written at once through the statement
 * manager, in the order they are made; instance rows are kept for the update manager.
 */
class NoFKOrBatchRowManager
    extends StandardRowManager
{
    private final PreparedStatementManager _psMgr;

    public NoFKOrBatchRowManager(PreparedStatementManager psMgr) {
        super(false, false);
        _psMgr = psMgr;
    }

    /**
     * Written at once, so statements run in the order rows are flushed here.
     */
    public void flushSecondaryRow(Row row)
        throws SQLException {
        _psMgr.flush((RowImpl) row);
    }

    /**
     * Same path as secondary rows: no ordering or batching of its own.
     */
    public void flushAllRows(Row row)
        throws SQLException {
        _psMgr.flush((RowImpl) row);
    }
}
