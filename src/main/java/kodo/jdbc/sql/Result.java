/*
 * Contract for reading query rows with columns given as objects instead of JDBC indexes. Besides
 * JDBC-like getters, it offers cursor movement, named sub-results for batched selects, and a named
 * store for data already processed from the current result. Every getter and navigation call
 * declares SQLException, while close does not.
 */
package kodo.jdbc.sql;

import com.belridex.util.Closeable;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Your basic result that returns instances of Kodo-generalized
 * types.
 */
public interface Result
    extends Closeable
{
    /**
     * Looks up a batched sub-result by the name it was registered under; removeBatchedResult takes
     * it out as well.
     */
    public Result getBatchedResult (Object name);
    public Result removeBatchedResult (Object name);
    /**
     * Caches data under a name so later readers of this result can reuse it; the get and remove
     * methods read it back by the same name.
     */
    public void addProcessedData (Object name, Object value);
    public Object getProcessedData (Object name);
    public Object removeProcessedData (Object name);
    /**
     * Redeclared with no throws clause, so implementations cannot throw checked exceptions from
     * close.
     */
    public void close ();
    /**
     * Tells callers whether absolute and size can be used, or only forward next.
     */
    public boolean supportsRandomAccess ()
        throws SQLException;
    public boolean absolute (int row)
        throws SQLException;
    public boolean next ()
        throws SQLException;
    public int size ()
        throws SQLException;
    /**
     * Reports whether the query that produced this result takes row locks.
     */
    public boolean isLocking ();
    public boolean contains (Object column)
        throws SQLException;

    public Array getArray (Object name)
        throws SQLException;
    public BigDecimal getBigDecimal (Object column)
        throws SQLException;
    public BigInteger getBigInteger (Object column)
        throws SQLException;
    public Blob getBlob (Object column)
        throws SQLException;
    public boolean getBoolean (Object column)
        throws SQLException;
    public byte getByte (Object column)
        throws SQLException;
    public byte[] getBytes (Object column)
        throws SQLException;
    public Reader getCharacterStream (Object column)
        throws SQLException;
    public char getChar (Object column)
        throws SQLException;
    public Clob getClob (Object column)
        throws SQLException;
    public java.sql.Date getDate (Object column, Calendar cal)
        throws SQLException;
    public Date getDate (Object column)
        throws SQLException;
    public double getDouble (Object column)
        throws SQLException;
    public float getFloat (Object column)
        throws SQLException;
    public int getInt (Object column)
        throws SQLException;
    public long getLong (Object column)
        throws SQLException;
    public Locale getLocale (Object column)
        throws SQLException;
    /**
     * The parameter code and store let the result convert the column to a specific type, unlike
     * the map overload.
     */
    public Object getObject (Object col, int parameterCode, Object store)
        throws SQLException;
    public Object getObject (Object column, Map map)
        throws SQLException;
    public Ref getRef (Object column, Map map)
        throws SQLException;
    public short getShort (Object column)
        throws SQLException;
    public String getString (Object column)
        throws SQLException;
    public Time getTime (Object column, Calendar cal)
        throws SQLException;
    public Timestamp getTimestamp (Object column, Calendar cal)
        throws SQLException;
    /**
     * Applies to the last getter call, which matters for primitive getters that cannot return
     * null.
     */
    public boolean wasNull ()
        throws SQLException;
    public InputStream getAsciiStream (Object column)
        throws SQLException;
    public InputStream getBinaryStream (Object column)
        throws SQLException;
}
