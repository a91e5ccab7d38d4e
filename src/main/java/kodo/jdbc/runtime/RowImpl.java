package kodo.jdbc.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.meta.JoinableMapping;
import kodo.jdbc.meta.Mappings;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Row;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;
import kodo.util.Id;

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
    /**
     * Insertion order is the order of the columns in the SQL and of the bound parameters. Setting
     * a column again keeps its first position.
     */
    private final Map _set = new LinkedHashMap();
    private final Map _setTypes = new LinkedHashMap();
    private final Map _where = new LinkedHashMap();
    private final Map _whereTypes = new LinkedHashMap();
    /**
     * Holds entries only for stream values, keyed by column.
     */
    private final Map _streamLengths = new HashMap();
    private Object _failed = null;
    /**
     * Cached SQL. Every change to the set or where values must clear it.
     */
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

    /**
     * Set the primary key columns of this row's table from the given instance's id.
     * Auto-increment columns of an insert are left to the database.
     */
    public void setPrimaryKey(KodoStateManager sm)
        throws SQLException {
        ClassMapping mapping = getMapping(sm, _table);
        Column[] cols = mapping.getPrimaryKeyColumns();
        Object[] vals = getValues(mapping, sm, cols);
        for (int i = 0; i < cols.length; i++)
            if (_action != ACTION_INSERT || !cols[i].isAutoIncrement())
                setObjectInternal(cols[i], vals[i], -1, null);
    }

    /**
     * Select on the primary key columns of this row's table holding the given instance's id.
     */
    public void wherePrimaryKey(KodoStateManager sm)
        throws SQLException {
        ClassMapping mapping = getMapping(sm, _table);
        Column[] cols = mapping.getPrimaryKeyColumns();
        Object[] vals = getValues(mapping, sm, cols);
        for (int i = 0; i < cols.length; i++)
            whereObject(cols[i], vals[i], -1, null);
    }

    /**
     * Set the key columns from the given instance's id; null clears them to null, replacing
     * any values set before.
     */
    public void setForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        Column[] cols = fk.getColumns();
        if (sm == null) {
            for (int i = 0; i < cols.length; i++) {
                // Clearing writes the maps directly with type -1. Constant columns keep any
                // earlier values.
                _set.put(cols[i], NULL);
                _setTypes.put(cols[i], new Integer(-1));
            }
            _sql = null;
            return;
        }

        Object[] vals = getValues(getMapping(sm, fk.getPrimaryKeyTable()), sm,
            fk.getPrimaryKeyColumns());
        for (int i = 0; i < cols.length; i++)
            setObjectInternal(cols[i], vals[i], -1, null);
        cols = fk.getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            setObjectInternal(cols[i], fk.getConstant(cols[i]), -1, null);
    }

    /**
     * Select on the key columns holding the given instance's id; null selects on null columns.
     */
    public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        Column[] cols = fk.getColumns();
        if (sm == null) {
            for (int i = 0; i < cols.length; i++)
                whereNull(cols[i]);
            return;
        }

        Object[] vals = getValues(getMapping(sm, fk.getPrimaryKeyTable()), sm,
            fk.getPrimaryKeyColumns());
        for (int i = 0; i < cols.length; i++)
            whereObject(cols[i], vals[i], -1, null);
        cols = fk.getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            whereObject(cols[i], fk.getConstant(cols[i]), -1, null);
    }

    /**
     * The mapping of the instance, or of its nearest superclass, whose table is the given one.
     */
    private static ClassMapping getMapping(KodoStateManager sm, Table table) {
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        // Walks up the superclasses, skipping virtual mappings. If no mapping uses the table, the
        // instance's own mapping is used.
        for (ClassMapping sup = mapping; sup != null;
            sup = sup.getPCSuperclassMapping())
            if (!sup.isVirtualMapping() && sup.getTable() == table)
                return sup;
        return mapping;
    }

    /**
     * The values of the given primary key columns of the mapping for the instance: the
     * number of its datastore id, or the values of its joinable key fields.
     */
    private static Object[] getValues(ClassMapping mapping,
        KodoStateManager sm, Column[] cols) {
        Object[] vals = new Object[cols.length];
        JoinableMapping join;
        for (int i = 0; i < cols.length; i++) {
            join = mapping.getJoinableMapping(cols[i]);
            // A column with no joinable field gets the datastore id number; every such column gets
            // the same number.
            if (join == null)
                vals[i] = new Long(((Id) sm.getObjectId(true, true)).id);
            else
                vals[i] = join.getJoinValue(sm.fetch(join.getFieldMapping().
                    getIndex()), cols[i]);
        }
        return vals;
    }

    public Object getFailedObject() {
        return _failed;
    }

    public void setFailedObject(Object failed) {
        _failed = failed;
    }

    public void setBoolean(Column col, boolean val)
        throws SQLException {
        setObjectInternal(col, (val) ? Boolean.TRUE : Boolean.FALSE, JDOTypes.BOOLEAN, null);
    }

    public void setByte(Column col, byte val)
        throws SQLException {
        setObjectInternal(col, new Byte(val), JDOTypes.BYTE, null);
    }

    public void setChar(Column col, char val)
        throws SQLException {
        setObjectInternal(col, new Character(val), JDOTypes.CHAR, null);
    }

    public void setShort(Column col, short val)
        throws SQLException {
        setObjectInternal(col, new Short(val), JDOTypes.SHORT, null);
    }

    public void setInt(Column col, int val)
        throws SQLException {
        setObjectInternal(col, new Integer(val), JDOTypes.INT, null);
    }

    public void setLong(Column col, long val)
        throws SQLException {
        setObjectInternal(col, new Long(val), JDOTypes.LONG, null);
    }

    public void setFloat(Column col, float val)
        throws SQLException {
        setObjectInternal(col, new Float(val), JDOTypes.FLOAT, null);
    }

    public void setDouble(Column col, double val)
        throws SQLException {
        setObjectInternal(col, new Double(val), JDOTypes.DOUBLE, null);
    }

    public void setString(Column col, String val)
        throws SQLException {
        setObjectInternal(col, val, JDOTypes.STRING, null);
    }

    public void setBytes(Column col, byte[] val)
        throws SQLException {
        setObjectInternal(col, val, JDBCTypes.BYTES, null);
    }

    public void setBlob(Column col, Blob val)
        throws SQLException {
        setObjectInternal(col, val, JDBCTypes.JDBC_DEFAULT, null);
    }

    /**
     * Set the column from a stream of the given length; the length is kept as the value's
     * argument.
     */
    public void setBinaryStream(Column col, InputStream in, int length)
        throws SQLException {
        setObjectInternal(col, in, JDBCTypes.BYTES, new Integer(length));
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
        // A null comparison becomes IS NULL and takes no parameter.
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
        // Null is stored as NULL so that getSet returns null only for columns never set.
        _set.put(col, (val == null) ? NULL : val);
        _setTypes.put(col, new Integer(metaType));
        // The stream length comes from the argument; setParameter reads it back when binding.
        if (val instanceof InputStream)
            _streamLengths.put(col, arg);
        _sql = null;
    }

    /**
     * The value set for the column so far: null if none, NULL if set to null.
     */
    protected Object getSet(Column col) {
        return _set.get(col);
    }

    /**
     * Bind the values set and then the non-null where values, in the order of the markers in
     * the generated SQL.
     */
    void setParameters(PreparedStatement stmnt, DBDictionary dict)
        throws SQLException {
        int idx = 1;
        // A delete binds no set values even if some were set, and an insert binds no where values,
        // to match generateSQL.
        if (_action != ACTION_DELETE)
            for (Iterator itr = _set.keySet().iterator(); itr.hasNext(); idx++)
            {
                Column col = (Column) itr.next();
                setParameter(stmnt, idx, col, _set.get(col), ((Integer)
                    _setTypes.get(col)).intValue(), dict);
            }
        if (_action == ACTION_INSERT)
            return;
        for (Iterator itr = _where.keySet().iterator(); itr.hasNext();) {
            Column col = (Column) itr.next();
            Object val = _where.get(col);
            // NULL where values are written as IS NULL with no marker, so they are skipped to keep
            // indexes aligned.
            if (val != NULL)
                setParameter(stmnt, idx++, col, val, ((Integer)
                    _whereTypes.get(col)).intValue(), dict);
        }
    }

    /**
     * Bind one value: null with the column's type, a stream with the length kept as its
     * argument, values of non-value metadata types serialized, others as they are.
     */
    private void setParameter(PreparedStatement stmnt, int idx, Column col,
        Object val, int metaType, DBDictionary dict)
        throws SQLException {
        // NULL is tested first, so streams and byte arrays only see real values.
        if (val == NULL)
            dict.setObject(stmnt, idx, null, col.getType());
        else if (val instanceof InputStream)
            stmnt.setBinaryStream(idx, (InputStream) val, ((Integer)
                _streamLengths.get(col)).intValue());
        else if (metaType == JDBCTypes.BYTES)
            stmnt.setBytes(idx, (byte[]) val);
        else if (metaType == -1 || metaType == JDBCTypes.JDBC_DEFAULT || Mappings.isValue
            (metaType))
            dict.setObject(stmnt, idx, val, Types.OTHER);
        else
            stmnt.setBytes(idx, serialize(val));
    }

    private static byte[] serialize(Object val)
        throws SQLException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(val);
            out.close();
            return bytes.toByteArray();
        } catch (IOException ioe) {
            // The IO failure is kept as the cause.
            throw new SQLException(ioe.toString(), ioe);
        }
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
                // For example, columns A then B give "INSERT INTO T (A, B) VALUES (?, ?)".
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
        // With no where values, an update or delete is unqualified. For example, X = 5 and Y null
        // give " WHERE X = ? AND Y IS NULL", with one marker.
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
        // putAll replaces matching columns in the target and keeps its other entries. The failed
        // object is not copied.
        row._where.putAll(_where);
        row._whereTypes.putAll(_whereTypes);
        if (!whereOnly) {
            row._set.putAll(_set);
            row._setTypes.putAll(_setTypes);
            row._streamLengths.putAll(_streamLengths);
        }
        row._sql = null;
    }
}
