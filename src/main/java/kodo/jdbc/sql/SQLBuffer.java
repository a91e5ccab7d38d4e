package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;

/**
 * SQL text together with the values of its parameters. Values appended with
 * {@link #appendValue} become <code>?</code> markers; null is written inline as NULL.
 */
public class SQLBuffer
{
    private final DBDictionary _dict;
    private final StringBuffer _sql = new StringBuffer();
    /**
     * Parameter values, in marker order.
     */
    private final List _params = new ArrayList();
    /**
     * Offsets of the parameter markers in the text, parallel to _params.
     */
    private final List _offsets = new ArrayList();

    public SQLBuffer(DBDictionary dict) {
        _dict = dict;
    }

    public SQLBuffer append(String s) {
        _sql.append(s);
        return this;
    }

    /**
     * Append the full name of the table.
     */
    public SQLBuffer append(Table table) {
        _sql.append(_dict.getFullName(table));
        return this;
    }

    /**
     * Append the bare name of the column.
     */
    public SQLBuffer append(Column col) {
        _sql.append(col.getName());
        return this;
    }

    /**
     * Append the text and parameters of another buffer.
     */
    public SQLBuffer append(SQLBuffer buf) {
        // The other buffer's marker offsets count from its own start, so each is shifted by this
        // buffer's length before the append.
        int base = _sql.length();
        _sql.append(buf._sql);
        for (int i = 0; i < buf._params.size(); i++) {
            _params.add(buf._params.get(i));
            _offsets.add(new Integer(base
                + ((Integer) buf._offsets.get(i)).intValue()));
        }
        return this;
    }

    /**
     * Append a value as a parameter marker; null is written inline as NULL.
     */
    public SQLBuffer appendValue(Object val) {
        // No marker and no parameter are added for null, so _params and _offsets stay parallel and
        // only hold non-null values.
        if (val == null)
            _sql.append("NULL");
        else {
            _offsets.add(new Integer(_sql.length()));
            _params.add(val);
            _sql.append('?');
        }
        return this;
    }

    /**
     * The SQL text with parameter markers.
     */
    public String getSQL() {
        return _sql.toString();
    }

    /**
     * The SQL text; with replaceParams the values are written in place of the markers, for
     * display only.
     */
    public String getSQL(boolean replaceParams) {
        if (!replaceParams || _params.isEmpty())
            return getSQL();
        // Rough capacity: the text plus about 16 characters per value.
        StringBuffer buf = new StringBuffer(_sql.length() + 16 * _params.size());
        int prev = 0;
        for (int i = 0; i < _params.size(); i++) {
            int off = ((Integer) _offsets.get(i)).intValue();
            buf.append(_sql.substring(prev, off));
            Object val = _params.get(i);
            // Text values are quoted and their single quotes doubled, so it's becomes 'it''s'.
            if (val instanceof String || val instanceof Character)
                buf.append('\'').append(val.toString().replace("'", "''"))
                    .append('\'');
            else
                buf.append(val);
            // Skip the one-character '?' marker being replaced.
            prev = off + 1;
        }
        buf.append(_sql.substring(prev));
        return buf.toString();
    }

    /**
     * Prepare a forward-only, read-only statement and bind the parameters.
     */
    public PreparedStatement prepareStatement(Connection conn)
        throws SQLException {
        return prepareStatement(conn, ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Prepare a statement of the given result set type and concurrency and bind the parameters.
     */
    public PreparedStatement prepareStatement(Connection conn, int rsType,
        int rsConcur)
        throws SQLException {
        PreparedStatement stmnt = conn.prepareStatement(getSQL(), rsType,
            rsConcur);
        try {
            for (int i = 0; i < _params.size(); i++)
                _dict.setObject(stmnt, i + 1, _params.get(i), Types.OTHER);
        } catch (SQLException se) {
            // Close the half-built statement so it is not leaked; a failure to close is dropped so
            // the binding error is the one thrown.
            try { stmnt.close(); } catch (SQLException se2) {}
            throw se;
        }
        return stmnt;
    }

    public String toString() {
        // Shows the values in place of the markers; this text is for display, not for running.
        return getSQL(true);
    }
}
