package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kodo.jdbc.schema.Column;

/**
 * Result of a {@link Select}: columns and select ids are found at the position the select
 * gave them, so equal column names of different tables do not clash.
 */
public class SelectResult
    extends ResultSetResult
{
    /**
     * Fixed at construction; resolves the position of each column or id this result reads.
     */
    private final Select _sel;
    private final boolean _locking;

    /**
     * @param locking whether the select selected its rows for update
     */
    public SelectResult(Connection conn, Statement stmnt, ResultSet rs,
        Select sel, boolean locking) {
        super(conn, stmnt, rs, sel.getDictionary());
        _sel = sel;
        _locking = locking;
    }

    public boolean isLocking() {
        return _locking;
    }

    /**
     * Whether the select selected the column or id; other keys are looked up by name or
     * index.
     */
    public boolean contains(Object column)
        throws SQLException {
        if (_sel.getPosition(column) != null)
            return true;
        // A Column the select did not place is never matched by name, since another table may have
        // a column of the same name.
        return !(column instanceof Column) && super.contains(column);
    }

    protected int findColumn(Object column)
        throws SQLException {
        Integer pos = _sel.getPosition(column);
        if (pos != null)
            return pos.intValue();
        // The message is the column's full name; falling back to a name lookup could silently read
        // a same-named column of another table.
        if (column instanceof Column)
            throw new SQLException(((Column) column).getFullName());
        return super.findColumn(column);
    }
}
