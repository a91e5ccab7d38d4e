package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.conf.JDBCConfiguration;

/**
 * Schema factory that keeps the schema as text in a database table: one
 * row, whose primary key value is 1, holds the whole schema in its schema
 * column.
 */
public class DBSchemaFactory
    implements SchemaFactory, Configurable {

    private JDBCConfiguration _conf = null;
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
        String schemaName = null;
        String tableName = _tableName;
        int dot = tableName.lastIndexOf('.');
        if (dot != -1) {
            schemaName = tableName.substring(0, dot);
            tableName = tableName.substring(dot + 1);
        }
        Table table = new SchemaGroup().addSchema(schemaName).
            addTable(tableName);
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
        throw new UnsupportedOperationException("#8");
    }

    /**
     * Write the given schema text (null writes a null) into the row,
     * inserting the row if it is missing.
     */
    public void writeSchemaColumn(String schema)
        throws SQLException {
        throw new UnsupportedOperationException("#8");
    }

    /**
     * A new connection to the database; the caller closes it.
     */
    protected Connection getConnection()
        throws SQLException {
        throw new UnsupportedOperationException("#8");
    }
}
