/*
 * Reads query values from an open JDBC result set. Each getter turns its column key into a 1-based
 * index through findColumn and then calls the matching ResultSet method. Text reads go through the
 * dictionary, so any platform-specific string handling applies. getObject chooses a getter from a
 * metadata type code, wraps primitive values and uses wasNull to turn SQL NULL back into null.
 * Processed data is stored in a map keyed by name that is created on the first add.
 */
package kodo.jdbc.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.schema.Column;
import kodo.meta.JDOTypes;

/**
 * Result over an open JDBC result set. Columns are named by a {@link Column}, a column name
 * or a 1-based Integer index. Closing the result closes the result set, its statement and its
 * connection.
 */
public class ResultSetResult
    implements Result
{
    /**
     * Connection and statement may be null; close skips whichever one is.
     */
    private final Connection _conn;
    private final Statement _stmnt;
    private final ResultSet _rs;
    private final DBDictionary _dict;
    private Map _batched = null;
    /**
     * Created by the first addProcessedData call; until then, lookups and removals return null.
     */
    private Map _processed = null;
    /**
     * Set before anything is closed, so a second close returns at once even if the first one's
     * closes failed.
     */
    private boolean _closed = false;

    public ResultSetResult(Connection conn, Statement stmnt, ResultSet rs,
        DBDictionary dict) {
        _conn = conn;
        _stmnt = stmnt;
        _rs = rs;
        _dict = dict;
    }

    public Result getBatchedResult(Object name) {
        return (_batched == null) ? null : (Result) _batched.get(name);
    }

    public Result removeBatchedResult(Object name) {
        return (_batched == null) ? null : (Result) _batched.remove(name);
    }

    public void addProcessedData(Object name, Object value) {
        // Creating the map lazily means results that never store processed data never allocate it.
        if (_processed == null)
            _processed = new HashMap();
        _processed.put(name, value);
    }

    public Object getProcessedData(Object name) {
        return (_processed == null) ? null : _processed.get(name);
    }

    public Object removeProcessedData(Object name) {
        return (_processed == null) ? null : _processed.remove(name);
    }

    /**
     * Close the result set, statement and connection, ignoring failures; closing twice does
     * nothing.
     */
    public void close() {
        if (_closed)
            return;
        _closed = true;
        // The result set is closed first, then the statement, then the connection, and each
        // failure is swallowed so the remaining ones still close.
        try { _rs.close(); } catch (SQLException se) {}
        if (_stmnt != null)
            try { _stmnt.close(); } catch (SQLException se) {}
        if (_conn != null)
            try { _conn.close(); } catch (SQLException se) {}
    }

    public boolean supportsRandomAccess()
        throws SQLException {
        // Only forward-only result sets rule out absolute and size; both scroll types count as
        // random access.
        return _rs.getType() != ResultSet.TYPE_FORWARD_ONLY;
    }

    /**
     * Move to the given 0-based row.
     */
    public boolean absolute(int row)
        throws SQLException {
        // JDBC rows are 1-based, so row 0 here becomes absolute(1), the first row.
        return _rs.absolute(row + 1);
    }

    public boolean next()
        throws SQLException {
        return _rs.next();
    }

    /**
     * The number of rows; needs a scrollable result set.
     */
    public int size()
        throws SQLException {
        // Remembers the cursor position; getRow returns 0 when there is no current row.
        int row = _rs.getRow();
        _rs.last();
        // On the last row, getRow equals the row count; for an empty result, last finds no row and
        // getRow returns 0.
        int size = _rs.getRow();
        // With no current row before the call, the cursor goes back before the first row. For
        // example, calling size before iterating still leaves the next call to next() on row 1.
        if (row == 0)
            _rs.beforeFirst();
        else
            _rs.absolute(row);
        return size;
    }

    public boolean isLocking() {
        return false;
    }

    public boolean contains(Object column)
        throws SQLException {
        if (column instanceof Integer) {
            int idx = ((Integer) column).intValue();
            // Integer keys are 1-based: with 3 columns, keys 1 to 3 are contained and 0 or 4 are
            // not.
            return idx > 0 && idx <= _rs.getMetaData().getColumnCount();
        }
        String name = getColumnName(column);
        // Keys other than Integer, Column or String are never contained.
        if (name == null)
            return false;
        try {
            // findColumn throws for an unknown name; that exception becomes false here instead of
            // propagating.
            _rs.findColumn(name);
            return true;
        } catch (SQLException se) {
            return false;
        }
    }

    private static String getColumnName(Object column) {
        if (column instanceof Column)
            return ((Column) column).getName();
        if (column instanceof String)
            return (String) column;
        return null;
    }

    /**
     * The 1-based index of the given column key.
     */
    protected int findColumn(Object column)
        throws SQLException {
        // Integer keys are used as given, with no range check; JDBC raises SQLException for an
        // invalid index when the value is read.
        if (column instanceof Integer)
            return ((Integer) column).intValue();
        String name = getColumnName(column);
        // Any other key type fails, with the key's text as the message.
        if (name == null)
            throw new SQLException(String.valueOf(column));
        return _rs.findColumn(name);
    }

    public Array getArray(Object column)
        throws SQLException {
        return _rs.getArray(findColumn(column));
    }

    public BigDecimal getBigDecimal(Object column)
        throws SQLException {
        return _rs.getBigDecimal(findColumn(column));
    }

    public BigInteger getBigInteger(Object column)
        throws SQLException {
        BigDecimal bd = getBigDecimal(column);
        // Goes through the decimal read so that NULL stays null; toBigInteger drops any fraction,
        // so 12.9 becomes 12.
        return (bd == null) ? null : bd.toBigInteger();
    }

    public Blob getBlob(Object column)
        throws SQLException {
        return _rs.getBlob(findColumn(column));
    }

    public boolean getBoolean(Object column)
        throws SQLException {
        return _rs.getBoolean(findColumn(column));
    }

    public byte getByte(Object column)
        throws SQLException {
        return _rs.getByte(findColumn(column));
    }

    public byte[] getBytes(Object column)
        throws SQLException {
        return _rs.getBytes(findColumn(column));
    }

    public Reader getCharacterStream(Object column)
        throws SQLException {
        return _rs.getCharacterStream(findColumn(column));
    }

    /**
     * The first character of the column's text, or 0 for null or empty text.
     */
    public char getChar(Object column)
        throws SQLException {
        String s = getString(column);
        // Reads through getString so the dictionary's text handling applies; for example, "xyz"
        // gives 'x'.
        return (s == null || s.length() == 0) ? 0 : s.charAt(0);
    }

    public Clob getClob(Object column)
        throws SQLException {
        return _rs.getClob(findColumn(column));
    }

    public java.sql.Date getDate(Object column, Calendar cal)
        throws SQLException {
        // Without a calendar, the driver uses the JVM's default time zone.
        if (cal == null)
            return _rs.getDate(findColumn(column));
        return _rs.getDate(findColumn(column), cal);
    }

    /**
     * The column's timestamp as a plain java.util.Date.
     */
    public Date getDate(Object column)
        throws SQLException {
        // The value is read as a timestamp so the time of day is kept, which a JDBC date read
        // would drop.
        Timestamp ts = _rs.getTimestamp(findColumn(column));
        return (ts == null) ? null : new Date(ts.getTime());
    }

    public double getDouble(Object column)
        throws SQLException {
        return _rs.getDouble(findColumn(column));
    }

    public float getFloat(Object column)
        throws SQLException {
        return _rs.getFloat(findColumn(column));
    }

    public int getInt(Object column)
        throws SQLException {
        return _rs.getInt(findColumn(column));
    }

    public long getLong(Object column)
        throws SQLException {
        return _rs.getLong(findColumn(column));
    }

    /**
     * A locale stored as "language_country_variant".
     */
    public Locale getLocale(Object column)
        throws SQLException {
        String s = getString(column);
        if (s == null)
            return null;
        // The limit of 3 keeps underscores inside the variant: "en_US_POSIX_X" gives language en,
        // country US and variant POSIX_X, while "fr" gives an empty country and variant.
        String[] parts = s.split("_", 3);
        return new Locale(parts[0], (parts.length > 1) ? parts[1] : "",
            (parts.length > 2) ? parts[2] : "");
    }

    /**
     * Read the column as the Java type of the given metadata type code (see
     * DBDictionary.getJDBCType); primitive codes give their wrapper, or null for SQL NULL.
     */
    public Object getObject(Object col, int metaType, Object store)
        throws SQLException {
        Object val;
        switch (metaType) {
            case JDOTypes.BOOLEAN:
            case JDOTypes.BOOLEAN_OBJ:
                // Primitive cases break out of the switch so the wasNull check after it can turn
                // the 0 or false that a SQL NULL reads as into null.
                val = (getBoolean(col)) ? Boolean.TRUE : Boolean.FALSE;
                break;
            case JDOTypes.BYTE:
            case JDOTypes.BYTE_OBJ:
                val = new Byte(getByte(col));
                break;
            case JDOTypes.CHAR:
            case JDOTypes.CHAR_OBJ:
                val = new Character(getChar(col));
                break;
            case JDOTypes.DOUBLE:
            case JDOTypes.DOUBLE_OBJ:
                val = new Double(getDouble(col));
                break;
            case JDOTypes.FLOAT:
            case JDOTypes.FLOAT_OBJ:
                val = new Float(getFloat(col));
                break;
            case JDOTypes.INT:
            case JDOTypes.INT_OBJ:
                val = new Integer(getInt(col));
                break;
            case JDOTypes.LONG:
            case JDOTypes.LONG_OBJ:
                val = new Long(getLong(col));
                break;
            case JDOTypes.SHORT:
            case JDOTypes.SHORT_OBJ:
                val = new Short(getShort(col));
                break;
            case JDOTypes.NUMBER:
            case JDOTypes.BIGDECIMAL:
                // Object-valued reads return directly and skip the wasNull check below.
                return getBigDecimal(col);
            case JDOTypes.BIGINTEGER:
                return getBigInteger(col);
            case JDOTypes.STRING:
                return getString(col);
            case JDOTypes.DATE:
                return getDate(col);
            case JDOTypes.LOCALE:
                return getLocale(col);
            case JDBCTypes.BYTES:
                return getBytes(col);
            case JDBCTypes.JDBC_DEFAULT:
                // JDBC_DEFAULT leaves the choice of Java type to the driver.
                return _rs.getObject(findColumn(col));
            default:
                // Any other code is treated as a serialized Java object stored as bytes.
                return deserialize(getBytes(col));
        }
        // wasNull refers to the last column read, which is the one this switch just read.
        return (wasNull()) ? null : val;
    }

    /**
     * Read back a serialized value.
     */
    private static Object deserialize(byte[] bytes)
        throws SQLException {
        // A SQL NULL column gives null instead of a stream error.
        if (bytes == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream
                (new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                // The stream is closed even when readObject fails.
                in.close();
            }
        } catch (Exception e) {
            // Any I/O or class-loading failure is wrapped, with its cause kept, so callers only
            // have to handle SQLException.
            throw new SQLException(e.toString(), e);
        }
    }

    public Object getObject(Object column, Map map)
        throws SQLException {
        // A null map falls back to the plain getObject call, which uses the connection's own type
        // map.
        if (map == null)
            return _rs.getObject(findColumn(column));
        return _rs.getObject(findColumn(column), map);
    }

    public Ref getRef(Object column, Map map)
        throws SQLException {
        // The map is not used; the index alone selects the Ref.
        return _rs.getRef(findColumn(column));
    }

    public short getShort(Object column)
        throws SQLException {
        return _rs.getShort(findColumn(column));
    }

    public String getString(Object column)
        throws SQLException {
        // The dictionary reads the text instead of the driver being called directly.
        return _dict.getString(_rs, findColumn(column));
    }

    public Time getTime(Object column, Calendar cal)
        throws SQLException {
        if (cal == null)
            return _rs.getTime(findColumn(column));
        return _rs.getTime(findColumn(column), cal);
    }

    public Timestamp getTimestamp(Object column, Calendar cal)
        throws SQLException {
        if (cal == null)
            return _rs.getTimestamp(findColumn(column));
        return _rs.getTimestamp(findColumn(column), cal);
    }

    public boolean wasNull()
        throws SQLException {
        // The answer applies to the column read last, so call this right after that getter.
        return _rs.wasNull();
    }

    public InputStream getAsciiStream(Object column)
        throws SQLException {
        return _rs.getAsciiStream(findColumn(column));
    }

    public InputStream getBinaryStream(Object column)
        throws SQLException {
        return _rs.getBinaryStream(findColumn(column));
    }
}
