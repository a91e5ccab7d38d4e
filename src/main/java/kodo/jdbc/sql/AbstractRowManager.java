package kodo.jdbc.sql;

import java.util.Collection;

/**
 * Row manager that hands the collected rows to the update manager, by kind, in flush order.
 */
public abstract class AbstractRowManager
    implements RowManager
{
    /**
     * Rows deleting all rows that match their conditions.
     */
    public abstract Collection getAllRowDeletes();

    /**
     * Deletes of secondary (join table) rows.
     */
    public abstract Collection getSecondaryDeletes();

    /**
     * Rows updating all rows that match their conditions.
     */
    public abstract Collection getAllRowUpdates();

    /**
     * Insert rows of instances.
     */
    public abstract Collection getInserts();

    /**
     * Update rows of instances.
     */
    public abstract Collection getUpdates();

    /**
     * Delete rows of instances.
     */
    public abstract Collection getDeletes();

    /**
     * Inserts and updates of secondary (join table) rows.
     */
    public abstract Collection getSecondaryUpdates();
}
