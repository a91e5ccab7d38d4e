package kodo.jdbc.sql;

import java.sql.SQLException;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * Hands out rows while a flush is being built.
 */
public interface RowManager
{
    /**
     * The row for the given table, action and instance; with create false, null when there is
     * none yet.
     */
    public Row getRow(Table table, int action, KodoStateManager sm,
        boolean create);

    /**
     * A new row of a secondary (join) table; flush it with {@link #flushSecondaryRow}.
     */
    public Row getSecondaryRow(Table table, int action);

    /**
     * Flushes a row obtained from getSecondaryRow.
     */
    public void flushSecondaryRow(Row row)
        throws SQLException;

    /**
     * A row acting on all rows that match its where conditions; flush it with
     * {@link #flushAllRows}.
     */
    public Row getAllRows(Table table, int action);

    /**
     * Flushes a row obtained from getAllRows; it acts on every row that matches its where
     * conditions.
     */
    public void flushAllRows(Row row)
        throws SQLException;
}
