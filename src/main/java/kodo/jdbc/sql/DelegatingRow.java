/*
 * Wraps a Row and passes each Row method straight to it with the same arguments, returning its
 * result unchanged and letting any SQLException propagate. A subclass overrides only the calls it
 * wants to change and can reach the wrapped row through getDelegate, for example to forward after
 * adjusting a value. The wrapped row is fixed at construction and held by reference, so the
 * wrapper and any other holder of that row act on the same state.
 */
package kodo.jdbc.sql;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * Row that forwards every call to another row; subclasses override what they change.
 */
public class DelegatingRow
    implements Row
{
    /**
     * Assigned once and never replaced; no method checks it for null, so a null here makes each
     * forwarded call throw NullPointerException.
     */
    private final Row _row;

    public DelegatingRow(Row row) {
        _row = row;
    }

    /**
     * The row calls are forwarded to.
     */
    public Row getDelegate() {
        return _row;
    }

    public Table getTable() {
        return _row.getTable();
    }

    public int getAction() {
        return _row.getAction();
    }

    public KodoStateManager getPrimaryKey() {
        return _row.getPrimaryKey();
    }

    /**
     * Set and where calls are forwarded without interpretation, so whether an argument becomes a
     * column value or a condition is decided entirely by the wrapped row.
     */
    public void setPrimaryKey(KodoStateManager sm)
        throws SQLException {
        _row.setPrimaryKey(sm);
    }

    public void wherePrimaryKey(KodoStateManager sm)
        throws SQLException {
        _row.wherePrimaryKey(sm);
    }

    public void setForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        _row.setForeignKey(fk, sm);
    }

    public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        _row.whereForeignKey(fk, sm);
    }

    public void setBoolean(Column col, boolean val)
        throws SQLException {
        _row.setBoolean(col, val);
    }

    public void setByte(Column col, byte val)
        throws SQLException {
        _row.setByte(col, val);
    }

    public void setChar(Column col, char val)
        throws SQLException {
        _row.setChar(col, val);
    }

    public void setShort(Column col, short val)
        throws SQLException {
        _row.setShort(col, val);
    }

    public void setInt(Column col, int val)
        throws SQLException {
        _row.setInt(col, val);
    }

    public void setLong(Column col, long val)
        throws SQLException {
        _row.setLong(col, val);
    }

    public void setFloat(Column col, float val)
        throws SQLException {
        _row.setFloat(col, val);
    }

    public void setDouble(Column col, double val)
        throws SQLException {
        _row.setDouble(col, val);
    }

    public void setString(Column col, String val)
        throws SQLException {
        _row.setString(col, val);
    }

    public void setBytes(Column col, byte[] val)
        throws SQLException {
        _row.setBytes(col, val);
    }

    public void setBlob(Column col, Blob val)
        throws SQLException {
        _row.setBlob(col, val);
    }

    /**
     * The stream and its length reach the wrapped row together; this class neither reads the
     * stream nor checks the length against it.
     */
    public void setBinaryStream(Column col, InputStream in, int length)
        throws SQLException {
        _row.setBinaryStream(col, in, length);
    }

    public void setNull(Column col)
        throws SQLException {
        _row.setNull(col);
    }

    /**
     * metaType and arg pass through untouched; their meaning belongs to the wrapped row's
     * implementation.
     */
    public void setObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        _row.setObject(col, val, metaType, arg);
    }

    public void whereObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        _row.whereObject(col, val, metaType, arg);
    }

    public void whereNull(Column col)
        throws SQLException {
        _row.whereNull(col);
    }

    /**
     * Declares no checked exception, and the object is handed on exactly as given.
     */
    public void setFailedObject(Object failed) {
        _row.setFailedObject(failed);
    }
}
