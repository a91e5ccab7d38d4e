package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;

/**
 * Mapping factory that keeps the mapping text of each class, plus its
 * previous text as a backup, in a database table with one row per class
 * name. In single-row mode all mappings share one row.
 */
public class DBMappingFactory
    implements MappingFactory, Configurable {

    private JDBCConfiguration _conf = null;
    private boolean _singleRow = false;
    private String _tableName = "JDO_MAPPING";
    private Column _pkColumn = null;
    private Column _mappingColumn = null;
    private Column _bkColumn = null;

    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    /**
     * Build the model of the mapping table from the settings.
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
        _pkColumn = table.addColumn("NAME");
        _pkColumn.setType(Types.VARCHAR);
        _pkColumn.setSize(255);
        _mappingColumn = table.addColumn("MAPPING_DEF");
        _mappingColumn.setType(Types.CLOB);
        _bkColumn = table.addColumn("LAST_MAPPING_DEF");
        _bkColumn.setType(Types.CLOB);
        table.addPrimaryKey().addColumn(_pkColumn);
    }

    /**
     * Whether all mappings are kept in a single row.
     */
    public boolean isSingleRow() {
        return _singleRow;
    }

    public void setSingleRow(boolean singleRow) {
        _singleRow = singleRow;
    }

    /**
     * The table holding the mappings, optionally qualified by a schema name.
     */
    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String name) {
        _tableName = name;
    }

    /**
     * The primary key column: the class name.
     */
    public Column getPKColumn() {
        return _pkColumn;
    }

    /**
     * The column holding the mapping text.
     */
    public Column getMappingColumn() {
        return _mappingColumn;
    }

    /**
     * The column holding the previous mapping text.
     */
    public Column getBKColumn() {
        return _bkColumn;
    }

    /**
     * In single-row mode one read loads every mapping.
     */
    public boolean isSingleOperation() {
        return _singleRow;
    }

    public void readMapping(ClassMetaData meta, MappingInfoRepository repos) {
        throw new UnsupportedOperationException("#8");
    }

    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        throw new UnsupportedOperationException("#8");
    }

    public boolean dropMappings(ClassMetaData[] types) {
        throw new UnsupportedOperationException("#8");
    }

    public boolean revertMappings(ClassMetaData[] types) {
        throw new UnsupportedOperationException("#8");
    }

    public void addExtensionKeys(Collection exts, Mapping mapping) {
    }

    /**
     * Write the mapping text and previous text of the given class into its
     * row; <code>insert</code> is true when the row is new.
     */
    public void writeMappingColumn(String className, String mapping,
        String lastMapping, boolean insert)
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
