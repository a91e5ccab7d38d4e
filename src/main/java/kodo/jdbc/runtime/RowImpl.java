package kodo.jdbc.runtime;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Row;
import kodo.runtime.KodoStateManager;

/**
 * A row of one table being inserted, updated or deleted: the values set, and the values of
 * its where conditions, by column in the order they were given.
 */
public class RowImpl
    implements Row
{
    /**
     * Marker stored for a column set or compared to null.
     */
    public static final Object NULL = new Object();

    private final Table _table;
    private final int _action;
    private final Map _set = new LinkedHashMap();
    private final Map _setTypes = new LinkedHashMap();
    private final Map _where = new LinkedHashMap();
    private final Map _whereTypes = new LinkedHashMap();
    private Object _failed = null;
    private String _sql = null;

    public RowImpl(Table table, int action) {
        _table = table;
        _action = action;
    }

    public Table getTable() {
        return _table;
    }

    public int getAction() {
        return _action;
    }

    /**
     * Whether the row belongs to a dependency graph and is flushed in graph order; plain rows
     * never are.
     */
    public boolean isDependent() {
        return false;
    }

    /**
     * The instance the row's primary key comes from; none for plain rows.
     */
    public KodoStateManager getPrimaryKey() {
        return null;
    }

    public void setPrimaryKey(KodoStateManager sm)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }

    public void wherePrimaryKey(KodoStateManager sm)
        throws SQLException {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Set the key columns from the given instance's id; null clears them to null, replacing
     * any values set before.
     */
    public void setForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        if (sm != null)
            throw new UnsupportedOperationException("#4");
        Column[] cols = fk.getColumns();
        for (int i = 0; i < cols.length; i++) {
            _set.put(cols[i], NULL);
            _setTypes.put(cols[i], new Integer(-1));
        }
        _sql = null;
    }

    /**
     * Select on the key columns holding the given instance's id; null selects on null columns.
     */
    public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        if (sm != null)
            throw new UnsupportedOperationException("#4");
        Column[] cols = fk.getColumns();
        for (int i = 0; i < cols.length; i++)
            whereNull(cols[i]);
    }

    public Object getFailedObject() {
        return _failed;
    }

    public void setFailedObject(Object failed) {
        _failed = failed;
    }

    public void setBoolean(Column col, boolean val)
        throws SQLException {
        setObjectInternal(col, (val) ? Boolean.TRUE : Boolean.FALSE, 0, null);
    }

    public void setByte(Column col, byte val)
        throws SQLException {
        setObjectInternal(col, new Byte(val), 1, null);
    }

    public void setChar(Column col, char val)
        throws SQLException {
        setObjectInternal(col, new Character(val), 2, null);
    }

    public void setShort(Column col, short val)
        throws SQLException {
        setObjectInternal(col, new Short(val), 8, null);
    }

    public void setInt(Column col, int val)
        throws SQLException {
        setObjectInternal(col, new Integer(val), 5, null);
    }

    public void setLong(Column col, long val)
        throws SQLException {
        setObjectInternal(col, new Long(val), 6, null);
    }

    public void setFloat(Column col, float val)
        throws SQLException {
        setObjectInternal(col, new Float(val), 4, null);
    }

    public void setDouble(Column col, double val)
        throws SQLException {
        setObjectInternal(col, new Double(val), 3, null);
    }

    public void setString(Column col, String val)
        throws SQLException {
        setObjectInternal(col, val, 9, null);
    }

    public void setBytes(Column col, byte[] val)
        throws SQLException {
        setObjectInternal(col, val, 1004, null);
    }

    public void setBlob(Column col, Blob val)
        throws SQLException {
        setObjectInternal(col, val, 1012, null);
    }

    /**
     * Set the column from a stream of the given length; the length is kept as the value's
     * argument.
     */
    public void setBinaryStream(Column col, InputStream in, int length)
        throws SQLException {
        setObjectInternal(col, in, 1004, new Integer(length));
    }

    public void setNull(Column col)
        throws SQLException {
        setObjectInternal(col, null, -1, null);
    }

    public void setObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        setObjectInternal(col, val, metaType, arg);
    }

    public void whereObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        _where.put(col, (val == null) ? NULL : val);
        _whereTypes.put(col, new Integer(metaType));
        _sql = null;
    }

    public void whereNull(Column col)
        throws SQLException {
        whereObject(col, null, -1, null);
    }

    /**
     * Every setter ends here: record the value (NULL for null) and its metadata type code.
     */
    protected void setObjectInternal(Column col, Object val, int metaType,
        Object arg)
        throws SQLException {
        _set.put(col, (val == null) ? NULL : val);
        _setTypes.put(col, new Integer(metaType));
        _sql = null;
    }

    /**
     * The value set for the column so far: null if none, NULL if set to null.
     */
    protected Object getSet(Column col) {
        return _set.get(col);
    }

    /**
     * The SQL of this row, generated once and kept until a value changes.
     */
    public String getSQL(DBDictionary dict) {
        if (_sql == null)
            _sql = generateSQL(dict);
        return _sql;
    }

    /**
     * The INSERT, UPDATE or DELETE statement of this row, with a parameter marker for each
     * value set and each non-null where value.
     */
    protected String generateSQL(DBDictionary dict) {
        StringBuffer buf = new StringBuffer();
        String table = dict.getFullName(_table);
        switch (_action) {
            case ACTION_INSERT:
                buf.append("INSERT INTO ").append(table).append(" (");
                StringBuffer vals = new StringBuffer();
                for (Iterator itr = _set.keySet().iterator(); itr.hasNext();) {
                    buf.append(((Column) itr.next()).getName());
                    vals.append("?");
                    if (itr.hasNext()) {
                        buf.append(", ");
                        vals.append(", ");
                    }
                }
                buf.append(") VALUES (").append(vals).append(")");
                return buf.toString();
            case ACTION_UPDATE:
                buf.append("UPDATE ").append(table).append(" SET ");
                for (Iterator itr = _set.keySet().iterator(); itr.hasNext();) {
                    buf.append(((Column) itr.next()).getName()).append(" = ?");
                    if (itr.hasNext())
                        buf.append(", ");
                }
                break;
            default:
                buf.append("DELETE FROM ").append(table);
        }
        if (!_where.isEmpty()) {
            buf.append(" WHERE ");
            for (Iterator itr = _where.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                buf.append(((Column) entry.getKey()).getName());
                buf.append((entry.getValue() == NULL) ? " IS NULL" : " = ?");
                if (itr.hasNext())
                    buf.append(" AND ");
            }
        }
        return buf.toString();
    }

    /**
     * A new row of the same kind as this one.
     */
    protected RowImpl newInstance(Table table, int action) {
        return new RowImpl(table, action);
    }

    /**
     * Copy the where conditions, and unless whereOnly the values set, into the given row.
     */
    protected void copyInto(RowImpl row, boolean whereOnly) {
        row._where.putAll(_where);
        row._whereTypes.putAll(_whereTypes);
        if (!whereOnly) {
            row._set.putAll(_set);
            row._setTypes.putAll(_setTypes);
        }
        row._sql = null;
    }
}
