package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import kodo.jdbc.schema.Column;

/**
 * Dictionary for PostgreSQL.
 */
public class PostgresDictionary
    extends DBDictionary
{
    public PostgresDictionary() {
        setPlatform("PostgreSQL");
        setValidationSQL("SELECT NOW()");
        // PostgreSQL keeps identifiers up to 63 characters by default.
        setMaxTableNameLength(63);
        setMaxColumnNameLength(63);
        setMaxKeyNameLength(63);
        setBinaryTypeName("BYTEA");
        setVarbinaryTypeName("BYTEA");
        setLongVarbinaryTypeName("BYTEA");
        setBlobTypeName("BYTEA");
        setClobTypeName("TEXT");
        setLongVarcharTypeName("TEXT");
        setBitTypeName("BOOLEAN");
        setTinyintTypeName("SMALLINT");
        setNumericTypeName("NUMERIC");
        // BIGSERIAL creates a 64-bit column backed by its own sequence, which getGeneratedKey
        // reads.
        setAutoIncrementTypeName("BIGSERIAL");
        setSupportsLockingWithDistinctClause(false);
        setSupportsLockingWithOuterJoin(false);
        setRequiresAliasForSubselect(true);
    }

    /**
     * The current value of the sequence behind the serial column. There is no session-wide
     * last key: the sequence is found from the table and column, whose names are lower case
     * as unquoted names are.
     */
    public long getGeneratedKey(Column col, Connection conn)
        throws SQLException {
        // CURRVAL is session-local and fails unless the sequence was advanced on this connection,
        // so this must follow the insert on the same connection.
        PreparedStatement stmnt = conn.prepareStatement
            ("SELECT CURRVAL(PG_GET_SERIAL_SEQUENCE(?, ?))");
        try {
            stmnt.setString(1, getFullName(col.getTable()));
            // Locale.ENGLISH avoids locale-specific case rules, such as the Turkish dotless i.
            stmnt.setString(2, col.getName().toLowerCase(Locale.ENGLISH));
            ResultSet rs = stmnt.executeQuery();
            if (!rs.next())
                throw new SQLException(col.getFullName());
            return rs.getLong(1);
        } finally {
            // The statement is closed even when the query throws.
            stmnt.close();
        }
    }
}
