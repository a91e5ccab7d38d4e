package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.SQLExceptions;
import kodo.util.FatalInternalException;

/**
 * Schema factory that keeps the schema as text in a database table: one
 * row, whose primary key value is 1, holds the whole schema in its schema
 * column.
 */
public class DBSchemaFactory
    implements SchemaFactory, Configurable {

    private JDBCConfiguration _conf = null;
    /**
     * The default name. Changing it after endConfiguration does not change the table model, which
     * getTable reads.
     */
    private String _tableName = "JDO_SCHEMA";
    private Column _pkColumn = null;
    private Column _schemaColumn = null;

    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    /**
     * Build the model of the schema table from the settings.
     */
    public void endConfiguration() {
        // The columns exist only after this runs. Until then _pkColumn is null, so reads and
        // writes need it run first.
        Table table = Schemas.newTable(_tableName);
        _pkColumn = table.addColumn("ID");
        _pkColumn.setType(Types.INTEGER);
        _schemaColumn = table.addColumn("SCHEMA_DEF");
        _schemaColumn.setType(Types.CLOB);
        table.addPrimaryKey().addColumn(_pkColumn);
    }

    /**
     * The table holding the schema text, optionally qualified by a schema
     * name.
     */
    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String name) {
        _tableName = name;
    }

    /**
     * The primary key column of the schema table.
     */
    public Column getPKColumn() {
        return _pkColumn;
    }

    /**
     * The column holding the schema text.
     */
    public Column getSchemaColumn() {
        return _schemaColumn;
    }

    /**
     * Read the stored schema text back into a schema group; an empty group
     * if the table or its row is absent.
     */
    public SchemaGroup readSchema() {
        String text = null;
        try {
            Connection conn = getConnection();
            try {
                // A database without the table yields an empty group instead of an SQL error.
                if (!Schemas.hasTable(conn, _pkColumn.getTable()))
                    return new SchemaGroup();
                PreparedStatement stmnt = conn.prepareStatement("SELECT "
                    + _schemaColumn + " FROM " + getTable() + " WHERE "
                    + _pkColumn + " = ?");
                // The schema always lives in the row with key 1.
                stmnt.setInt(1, 1);
                ResultSet rs = stmnt.executeQuery();
                if (rs.next())
                    text = rs.getString(1);
                stmnt.close();
            } finally {
                conn.close();
            }
            // No row, or a null schema column, gives an empty group.
            return (text == null) ? new SchemaGroup() : SchemaText.read(text);
        } catch (SQLException se) {
            // SQL errors map to data store exceptions. Any other failure, such as parsing the
            // text, becomes a fatal internal error.
            throw SQLExceptions.getDataStore(se);
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
    }

    /**
     * Store the given group as the schema.
     */
    public void storeSchema(SchemaGroup group) {
        try {
            writeSchemaColumn(SchemaText.write(group));
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    /**
     * Write the given schema text (null writes a null) into the row,
     * inserting the row if it is missing.
     */
    public void writeSchemaColumn(String schema)
        throws SQLException {
        Connection conn = getConnection();
        try {
            // The table is created if missing, so the update below has something to hit.
            Schemas.ensureTable(conn, _conf.getDBDictionaryInstance(),
                _pkColumn.getTable());
            PreparedStatement stmnt = conn.prepareStatement("UPDATE "
                + getTable() + " SET " + _schemaColumn + " = ? WHERE "
                + _pkColumn + " = ?");
            stmnt.setString(1, schema);
            stmnt.setInt(2, 1);
            int rows = stmnt.executeUpdate();
            stmnt.close();
            // Zero rows updated means the row with key 1 is not there yet: the first write inserts
            // it, and later writes update it.
            if (rows == 0) {
                stmnt = conn.prepareStatement("INSERT INTO " + getTable()
                    + " (" + _pkColumn + ", " + _schemaColumn
                    + ") VALUES (?, ?)");
                stmnt.setInt(1, 1);
                stmnt.setString(2, schema);
                stmnt.executeUpdate();
                stmnt.close();
            }
            // With auto-commit on, each statement has already committed on its own.
            if (!conn.getAutoCommit())
                conn.commit();
        } finally {
            conn.close();
        }
    }

    private String getTable() {
        // The dictionary builds the name, so it is qualified the way the database expects.
        return _conf.getDBDictionaryInstance().getFullName
            (_pkColumn.getTable());
    }

    /**
     * A new connection to the database; the caller closes it.
     */
    protected Connection getConnection()
        throws SQLException {
        return _conf.getDataSource().getConnection();
    }
}
