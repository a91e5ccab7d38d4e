package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;

/**
 * A field mapping whose columns other rows join to, such as a primary key
 * field.
 */
public interface JoinableMapping {

    /**
     * The field mapping behind this joinable.
     */
    public FieldMapping getFieldMapping();

    /**
     * The columns that can be joined to.
     */
    public Column[] getColumns();

    /**
     * The value of the given column for the given field value.
     */
    public Object getJoinValue(Object fieldValue, Column col);

    /**
     * The join value read from the result, through the given foreign key
     * if not null.
     */
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException;

    /**
     * Store the generated value of the given column into the instance.
     */
    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long value);
}
