package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalInternalException;

/**
 * Mapping factory that keeps the mapping text of each class, plus its
 * previous text as a backup, in a database table with one row per class
 * name. In single-row mode all mappings share one row.
 */
public class DBMappingFactory
    implements MappingFactory, Configurable {

    /**
     * The key of the row holding every mapping in single-row mode.
     */
    private static final String SINGLE_ROW = "ALL";

    private JDBCConfiguration _conf = null;
    private boolean _singleRow = false;
    /**
     * Read only in endConfiguration, so setTableName must be called before it to affect the table
     * model.
     */
    private String _tableName = "JDO_MAPPING";
    /**
     * Null until endConfiguration builds the table model. Every read and write below depends on
     * these.
     */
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
        Table table = Schemas.newTable(_tableName);
        _pkColumn = table.addColumn("NAME");
        _pkColumn.setType(Types.VARCHAR);
        // Class names, and "ALL" in single-row mode, must fit in 255 characters.
        _pkColumn.setSize(255);
        _mappingColumn = table.addColumn("MAPPING_DEF");
        _mappingColumn.setType(Types.CLOB);
        _bkColumn = table.addColumn("LAST_MAPPING_DEF");
        _bkColumn.setType(Types.CLOB);
        // Keyed by NAME, so each class name, or "ALL", has at most one row. Storing therefore
        // reads the row first to choose between insert and update.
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
        String[] row = readRow(getKey(meta));
        // A missing row, or a row whose text was dropped, leaves the repository unchanged.
        if (row == null || row[0] == null)
            return;
        XMLMappingInfoParser parser = new XMLMappingInfoParser(_conf);
        parser.setRepository(repos);
        try {
            parser.parse(new StringReader(row[0]), "mapping");
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    /**
     * Store each info in its class's row (all in one row in single-row
     * mode); the text a row held becomes its previous text.
     */
    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        ClassMappingInfo[] infos = mappings.getMappingInfos();
        try {
            // Single-row mode serializes all infos together; otherwise each class is serialized
            // alone into its own row.
            if (_singleRow)
                store(SINGLE_ROW, infos);
            else
                for (int i = 0; i < infos.length; i++)
                    store(infos[i].getClassName(),
                        new ClassMappingInfo[]{ infos[i] });
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    private void store(String key, ClassMappingInfo[] infos)
        throws SQLException {
        MappingInfoRepository repos = new MappingInfoRepository(_conf);
        for (int i = 0; i < infos.length; i++)
            repos.addMappingInfo(infos[i]);
        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
        ser.setRepository(repos);
        StringWriter text = new StringWriter();
        try {
            ser.serialize(text);
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
        // The old text becomes the previous text, and the former previous text is lost. Example: a
        // row holding ("A", "B") stored with "C" becomes ("C", "A"). With no row, a new one is
        // inserted with no previous text.
        String[] row = readRow(key);
        writeMappingColumn(key, text.toString(), (row == null) ? null
            : row[0], row == null);
    }

    /**
     * Empty the rows of the given classes, keeping their text as the
     * previous text.
     */
    public boolean dropMappings(ClassMetaData[] types) {
        try {
            if (_singleRow) {
                MappingInfoRepository infos = new MappingInfoRepository(_conf);
                // Every type's key is "ALL" here, so reading through types[0] loads all mappings.
                // The given types are then removed and the rest are stored back.
                if (types.length > 0)
                    readMapping(types[0], infos);
                for (int i = 0; i < types.length; i++)
                    infos.removeMappingInfo(types[i].getDescribedType());
                store(SINGLE_ROW, infos.getMappingInfos());
                return true;
            }
            for (int i = 0; i < types.length; i++) {
                String[] row = readRow(getKey(types[i]));
                // A class with no row has nothing to drop and is skipped. Dropping writes null
                // text, so later reads find nothing while a revert can still restore it.
                if (row != null)
                    writeMappingColumn(getKey(types[i]), null, row[0], false);
            }
            return true;
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    /**
     * Put the previous text of the given classes' rows back; false if a row
     * has none.
     */
    public boolean revertMappings(ClassMetaData[] types) {
        boolean revertAll = true;
        try {
            for (int i = 0; i < types.length; i++) {
                String key = getKey(types[i]);
                String[] row = readRow(key);
                // A missing row or missing previous text makes the result false, but the loop
                // continues with the other classes.
                if (row == null || row[1] == null)
                    revertAll = false;
                else
                    writeMappingColumn(key, row[1], row[0], false);
                // All classes share one row, so one swap reverts them all.
                if (_singleRow)
                    break;
            }
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
        return revertAll;
    }

    private String getKey(ClassMetaData meta) {
        return (_singleRow) ? SINGLE_ROW : meta.getDescribedType().getName();
    }

    /**
     * The mapping text and previous text of the given row; null if the
     * table or the row is missing.
     */
    private String[] readRow(String key) {
        try {
            Connection conn = getConnection();
            try {
                // A missing table reads as no row, so reads before the first store find no
                // mappings instead of failing.
                if (!Schemas.hasTable(conn, _pkColumn.getTable()))
                    return null;
                PreparedStatement stmnt = conn.prepareStatement("SELECT "
                    + _mappingColumn + ", " + _bkColumn + " FROM "
                    + getTable() + " WHERE " + _pkColumn + " = ?");
                // The key is bound as a parameter; only names from the table model go into the SQL
                // text.
                stmnt.setString(1, key);
                ResultSet rs = stmnt.executeQuery();
                String[] row = null;
                if (rs.next())
                    row = new String[]{ rs.getString(1), rs.getString(2) };
                stmnt.close();
                return row;
            } finally {
                conn.close();
            }
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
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
        Connection conn = getConnection();
        try {
            // Only inserts create the table, since an update means readRow already found it.
            if (insert)
                Schemas.ensureTable(conn, _conf.getDBDictionaryInstance(),
                    _pkColumn.getTable());
            PreparedStatement stmnt;
            if (insert) {
                stmnt = conn.prepareStatement("INSERT INTO " + getTable()
                    + " (" + _pkColumn + ", " + _mappingColumn + ", "
                    + _bkColumn + ") VALUES (?, ?, ?)");
                stmnt.setString(1, className);
                stmnt.setString(2, mapping);
                stmnt.setString(3, lastMapping);
            } else {
                stmnt = conn.prepareStatement("UPDATE " + getTable()
                    + " SET " + _mappingColumn + " = ?, " + _bkColumn
                    + " = ? WHERE " + _pkColumn + " = ?");
                stmnt.setString(1, mapping);
                stmnt.setString(2, lastMapping);
                stmnt.setString(3, className);
            }
            stmnt.executeUpdate();
            stmnt.close();
            // Each write runs on its own connection, which is closed below. It therefore commits
            // itself when the connection is not in auto-commit mode.
            if (!conn.getAutoCommit())
                conn.commit();
        } finally {
            conn.close();
        }
    }

    private String getTable() {
        // The dictionary qualifies the name, for example with a schema given in the table name.
        return _conf.getDBDictionaryInstance().getFullName
            (_pkColumn.getTable());
    }

    /**
     * A new connection to the database; the caller closes it.
     */
    protected Connection getConnection()
        throws SQLException {
        // Returns a fresh connection on each call; every caller here closes it in a finally block.
        return _conf.getDataSource().getConnection();
    }
}
