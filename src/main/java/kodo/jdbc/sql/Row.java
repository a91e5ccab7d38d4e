package kodo.jdbc.sql;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * One INSERT, UPDATE or DELETE being built.
 */
public interface Row
{
    /**
     * Action codes passed to RowManager.getRow and returned by getAction.
     */
    public static final int ACTION_UPDATE = 0;
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_DELETE = 2;

    public Table getTable();

    /**
     * One of the ACTION constants.
     */
    public int getAction();

    /**
     * The instance whose primary key this row sets or selects on, or null.
     */
    public KodoStateManager getPrimaryKey();

    public void setPrimaryKey(KodoStateManager sm)
        throws SQLException;

    /**
     * The set methods give values to write; the where methods add conditions that select the
     * affected row.
     */
    public void wherePrimaryKey(KodoStateManager sm)
        throws SQLException;

    /**
     * Set the foreign key columns to the id of the given instance; null clears them.
     */
    public void setForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException;

    public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException;

    public void setBoolean(Column col, boolean val)
        throws SQLException;

    public void setByte(Column col, byte val)
        throws SQLException;

    public void setChar(Column col, char val)
        throws SQLException;

    public void setShort(Column col, short val)
        throws SQLException;

    public void setInt(Column col, int val)
        throws SQLException;

    public void setLong(Column col, long val)
        throws SQLException;

    public void setFloat(Column col, float val)
        throws SQLException;

    public void setDouble(Column col, double val)
        throws SQLException;

    public void setString(Column col, String val)
        throws SQLException;

    public void setBytes(Column col, byte[] val)
        throws SQLException;

    public void setBlob(Column col, Blob val)
        throws SQLException;

    /**
     * length is the number of bytes to read from the stream.
     */
    public void setBinaryStream(Column col, InputStream in, int length)
        throws SQLException;

    public void setNull(Column col)
        throws SQLException;

    /**
     * Set a value of the given metadata type code.
     */
    public void setObject(Column col, Object val, int metaType, Object arg)
        throws SQLException;

    /**
     * Condition counterpart of setObject, taking the same metadata type code.
     */
    public void whereObject(Column col, Object val, int metaType, Object arg)
        throws SQLException;

    /**
     * Needed apart from whereObject: in SQL a comparison with NULL by = never matches.
     */
    public void whereNull(Column col)
        throws SQLException;

    /**
     * The object reported when an update or delete of this row touches no row.
     */
    public void setFailedObject(Object failed);
}
