package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;

/**
 * Routes a superclass's joinable field through a foreign key of a subclass
 * table: the columns of this joinable are the local columns of the foreign
 * key that join to the delegate's columns.
 */
public class DelegatingJoinableMapping
    implements JoinableMapping {

    private final JoinableMapping _join;
    private final ForeignKey _fk;

    public DelegatingJoinableMapping(JoinableMapping join, ForeignKey fk) {
        _join = join;
        _fk = fk;
    }

    public FieldMapping getFieldMapping() {
        return _join.getFieldMapping();
    }

    /**
     * The foreign key's local column for each column of the delegate.
     */
    public Column[] getColumns() {
        // Column i of the delegate maps to local column i of the foreign key, so the result lines
        // up index by index with the delegate's own columns.
        Column[] cols = _join.getColumns();
        Column[] local = new Column[cols.length];
        for (int i = 0; i < cols.length; i++)
            local[i] = _fk.getColumn(cols[i]);
        return local;
    }

    public Object getJoinValue(Object fieldValue, Column col) {
        // The given column is one of this joinable's local columns; the delegate knows only the
        // column it joins to.
        return _join.getJoinValue(fieldValue, _fk.getPrimaryKeyColumn(col));
    }

    /**
     * The delegate reads the given columns, or the columns of the given
     * foreign key that join to them.
     */
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException {
        // With no foreign key the columns are read as given, and the delegate is passed null so no
        // key is applied twice.
        Column[] read = new Column[cols.length];
        for (int i = 0; i < cols.length; i++)
            read[i] = (fk == null) ? cols[i] : fk.getColumn(cols[i]);
        return _join.getJoinValue(res, read, null);
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long value) {
        // The column is translated to the delegate's column, as in getJoinValue.
        _join.setAutoIncrementValue(sm, _fk.getPrimaryKeyColumn(col), value);
    }
}
