package kodo.jdbc.sql;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.Table;
import kodo.meta.JDOTypes;

/**
 * Generic database dictionary: what the back end knows about one database's SQL, names and
 * types. Database-specific dictionaries extend it and change its settings in their constructors;
 * users change them through the dictionary property string (bean setters).
 */
public class DBDictionary
    implements Configurable
{
    /**
     * Words that may not be used as generated table, column or constraint names.
     */
    private static final Set RESERVED_WORDS = new HashSet(Arrays.asList(
        new String[]{ "ADD", "ALL", "ALTER", "AND", "AS", "ASC", "BETWEEN",
        "BY", "CHECK", "COLUMN", "CONSTRAINT", "CREATE", "DATE", "DEFAULT",
        "DELETE", "DESC", "DISTINCT", "DROP", "FOREIGN", "FROM", "GROUP",
        "HAVING", "IN", "INDEX", "INSERT", "INTO", "IS", "JOIN", "KEY", "LIKE",
        "NOT", "NULL", "ON", "OR", "ORDER", "PRIMARY", "REFERENCES", "SELECT",
        "SET", "TABLE", "TIME", "TIMESTAMP", "TO", "UNION", "UNIQUE", "UPDATE",
        "USER", "VALUES", "WHERE" }));

    /**
     * Null until setConfiguration is called.
     */
    private JDBCConfiguration _conf = null;
    private DBMetaData _meta = null;

    private String _platform = "Generic";
    private String _forUpdateClause = "FOR UPDATE";
    private String _lastGeneratedKeyQuery = null;
    private String _autoIncrementClause = null;
    private String _validationSQL = null;
    private boolean _supportsDeferredConstraints = true;
    private boolean _supportsSelectForUpdate = true;
    private boolean _supportsLockingWithDistinctClause = true;
    private boolean _supportsLockingWithMultipleTables = true;
    private boolean _supportsLockingWithOrderClause = true;
    private boolean _supportsLockingWithOuterJoin = true;
    private boolean _supportsLockingWithInnerJoin = true;
    private boolean _supportsNullTableForGetColumns = true;
    private boolean _requiresAliasForSubselect = false;
    private boolean _requiresAutoCommitForMetadata = false;
    private int _batchLimit = 100;
    /**
     * -1 means no parameter limit.
     */
    private int _batchParameterLimit = -1;
    private int _maxTableNameLength = 128;
    private int _maxColumnNameLength = 128;
    private int _maxKeyNameLength = 128;
    private int _maxCharacterFieldLength = 255;
    private int _joinSyntax = JDBCFetchConfiguration.JOIN_SYNTAX_SQL92;

    private String _binaryTypeName = "BINARY";
    private String _bitTypeName = "BIT";
    private String _clobTypeName = "CLOB";
    private String _longVarbinaryTypeName = "LONGVARBINARY";
    private String _longVarcharTypeName = "LONGVARCHAR";
    private String _numericTypeName = "NUMERIC";
    private String _smallintTypeName = "SMALLINT";
    private String _tinyintTypeName = "TINYINT";
    private String _varbinaryTypeName = "VARBINARY";
    private String _bigintTypeName = "BIGINT";
    private String _blobTypeName = "BLOB";
    private String _charTypeName = "CHAR";
    private String _dateTypeName = "DATE";
    private String _decimalTypeName = "DECIMAL";
    private String _doubleTypeName = "DOUBLE PRECISION";
    private String _floatTypeName = "FLOAT";
    private String _integerTypeName = "INTEGER";
    private String _realTypeName = "REAL";
    private String _timeTypeName = "TIME";
    private String _timestampTypeName = "TIMESTAMP";
    private String _varcharTypeName = "VARCHAR";
    private String _autoIncrementTypeName = null;

    /**
     * The common reserved words plus those the dictionary adds for its database.
     */
    private final Set _reservedWords = new HashSet(RESERVED_WORDS);

    /**
     * Public no-arg constructor: dictionaries are created reflectively.
     */
    public DBDictionary() {
    }

    ///////////////////
    // Configuration //
    ///////////////////

    public void setConfiguration(Configuration conf) {
        // The configuration must be a JDBCConfiguration; any other kind throws ClassCastException
        // here.
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    /**
     * The configuration this dictionary was configured with.
     */
    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    /**
     * Set the metadata snapshot of the database; called after configuration.
     */
    public void setDBMetaData(DBMetaData meta) {
        _meta = meta;
    }

    /**
     * The metadata snapshot of the database, or null if none was set.
     */
    public DBMetaData getDBMetaData() {
        return _meta;
    }

    //////////////
    // Settings //
    //////////////

    /**
     * Name of the database platform.
     */
    public String getPlatform() {
        return _platform;
    }

    public void setPlatform(String platform) {
        _platform = platform;
    }

    /**
     * Clause appended to a select that locks its rows.
     */
    public String getForUpdateClause() {
        return _forUpdateClause;
    }

    public void setForUpdateClause(String clause) {
        _forUpdateClause = clause;
    }

    /**
     * Query that returns the last generated auto-increment value.
     */
    public String getLastGeneratedKeyQuery() {
        return _lastGeneratedKeyQuery;
    }

    public void setLastGeneratedKeyQuery(String sql) {
        _lastGeneratedKeyQuery = sql;
    }

    /**
     * Column definition clause that makes a column auto-increment.
     */
    public String getAutoIncrementClause() {
        return _autoIncrementClause;
    }

    public void setAutoIncrementClause(String clause) {
        _autoIncrementClause = clause;
    }

    /**
     * SQL run to test a connection.
     */
    public String getValidationSQL() {
        return _validationSQL;
    }

    public void setValidationSQL(String sql) {
        _validationSQL = sql;
    }

    public boolean getSupportsDeferredConstraints() {
        return _supportsDeferredConstraints;
    }

    public void setSupportsDeferredConstraints(boolean supports) {
        _supportsDeferredConstraints = supports;
    }

    public boolean getSupportsSelectForUpdate() {
        return _supportsSelectForUpdate;
    }

    public void setSupportsSelectForUpdate(boolean supports) {
        _supportsSelectForUpdate = supports;
    }

    public boolean getSupportsLockingWithDistinctClause() {
        return _supportsLockingWithDistinctClause;
    }

    public void setSupportsLockingWithDistinctClause(boolean supports) {
        _supportsLockingWithDistinctClause = supports;
    }

    public boolean getSupportsLockingWithMultipleTables() {
        return _supportsLockingWithMultipleTables;
    }

    public void setSupportsLockingWithMultipleTables(boolean supports) {
        _supportsLockingWithMultipleTables = supports;
    }

    public boolean getSupportsLockingWithOrderClause() {
        return _supportsLockingWithOrderClause;
    }

    public void setSupportsLockingWithOrderClause(boolean supports) {
        _supportsLockingWithOrderClause = supports;
    }

    public boolean getSupportsLockingWithOuterJoin() {
        return _supportsLockingWithOuterJoin;
    }

    public void setSupportsLockingWithOuterJoin(boolean supports) {
        _supportsLockingWithOuterJoin = supports;
    }

    public boolean getSupportsLockingWithInnerJoin() {
        return _supportsLockingWithInnerJoin;
    }

    public void setSupportsLockingWithInnerJoin(boolean supports) {
        _supportsLockingWithInnerJoin = supports;
    }

    public boolean getSupportsNullTableForGetColumns() {
        return _supportsNullTableForGetColumns;
    }

    public void setSupportsNullTableForGetColumns(boolean supports) {
        _supportsNullTableForGetColumns = supports;
    }

    public boolean getRequiresAliasForSubselect() {
        return _requiresAliasForSubselect;
    }

    public void setRequiresAliasForSubselect(boolean requires) {
        _requiresAliasForSubselect = requires;
    }

    public boolean getRequiresAutoCommitForMetadata() {
        return _requiresAutoCommitForMetadata;
    }

    public void setRequiresAutoCommitForMetadata(boolean requires) {
        _requiresAutoCommitForMetadata = requires;
    }

    /**
     * Maximum number of statements in one batch; 0 disables batching.
     */
    public int getBatchLimit() {
        return _batchLimit;
    }

    public void setBatchLimit(int limit) {
        _batchLimit = limit;
    }

    /**
     * Maximum number of parameters in one batch; -1 means no limit, 0 disables batching.
     */
    public int getBatchParameterLimit() {
        return _batchParameterLimit;
    }

    public void setBatchParameterLimit(int limit) {
        _batchParameterLimit = limit;
    }

    public int getMaxTableNameLength() {
        return _maxTableNameLength;
    }

    public void setMaxTableNameLength(int len) {
        _maxTableNameLength = len;
    }

    public int getMaxColumnNameLength() {
        return _maxColumnNameLength;
    }

    public void setMaxColumnNameLength(int len) {
        _maxColumnNameLength = len;
    }

    /**
     * Maximum length of primary key, foreign key and index names.
     */
    public int getMaxKeyNameLength() {
        return _maxKeyNameLength;
    }

    public void setMaxKeyNameLength(int len) {
        _maxKeyNameLength = len;
    }

    /**
     * Size given to new character columns.
     */
    public int getMaxCharacterFieldLength() {
        return _maxCharacterFieldLength;
    }

    public void setMaxCharacterFieldLength(int len) {
        _maxCharacterFieldLength = len;
    }

    /**
     * Join syntax as a constant: JOIN_SYNTAX_SQL92, JOIN_SYNTAX_TRADITIONAL (no outer joins) or
     * JOIN_SYNTAX_DATABASE of JDBCFetchConfiguration.
     */
    public int getJoinSyntaxConstant() {
        return _joinSyntax;
    }

    public void setJoinSyntaxConstant(int syntax) {
        _joinSyntax = syntax;
    }

    public void setBinaryTypeName(String name) {
        _binaryTypeName = name;
    }

    public void setBitTypeName(String name) {
        _bitTypeName = name;
    }

    public void setClobTypeName(String name) {
        _clobTypeName = name;
    }

    public void setLongVarbinaryTypeName(String name) {
        _longVarbinaryTypeName = name;
    }

    public void setLongVarcharTypeName(String name) {
        _longVarcharTypeName = name;
    }

    public void setNumericTypeName(String name) {
        _numericTypeName = name;
    }

    public void setSmallintTypeName(String name) {
        _smallintTypeName = name;
    }

    public void setTinyintTypeName(String name) {
        _tinyintTypeName = name;
    }

    public void setVarbinaryTypeName(String name) {
        _varbinaryTypeName = name;
    }

    public void setBigintTypeName(String name) {
        _bigintTypeName = name;
    }

    public void setBlobTypeName(String name) {
        _blobTypeName = name;
    }

    public void setCharTypeName(String name) {
        _charTypeName = name;
    }

    public void setDateTypeName(String name) {
        _dateTypeName = name;
    }

    public void setDecimalTypeName(String name) {
        _decimalTypeName = name;
    }

    public void setDoubleTypeName(String name) {
        _doubleTypeName = name;
    }

    public void setFloatTypeName(String name) {
        _floatTypeName = name;
    }

    public void setIntegerTypeName(String name) {
        _integerTypeName = name;
    }

    public void setRealTypeName(String name) {
        _realTypeName = name;
    }

    public void setTimeTypeName(String name) {
        _timeTypeName = name;
    }

    public void setTimestampTypeName(String name) {
        _timestampTypeName = name;
    }

    public void setVarcharTypeName(String name) {
        _varcharTypeName = name;
    }

    /**
     * Type written for an auto-increment column instead of its own type and the auto-increment
     * clause, e.g. SERIAL; null to use the clause.
     */
    public void setAutoIncrementTypeName(String name) {
        _autoIncrementTypeName = name;
    }

    /**
     * Add comma-separated words that may not be used as names in this database.
     */
    public void setReservedWords(String words) {
        // Blank entries are skipped; words are trimmed and upper-cased with the English locale, so
        // the default locale cannot change how letters map.
        String[] split = words.split(",");
        for (int i = 0; i < split.length; i++)
            if (split[i].trim().length() > 0)
                _reservedWords.add(split[i].trim().toUpperCase(Locale.ENGLISH));
    }

    ////////////////////
    // Schema support //
    ////////////////////

    /**
     * Hook to wrap or adjust each new connection; returns it unchanged by default.
     */
    public Connection decorate(Connection conn)
        throws SQLException {
        return conn;
    }

    /**
     * Whether the database can hold the given foreign key: logical keys (ACTION_NONE) are
     * never written, deferred keys only if the database defers constraints.
     */
    public boolean supportsForeignKey(ForeignKey fk) {
        // Checked first, so a logical key is refused even where deferred constraints are
        // supported.
        if (fk.getDeleteAction() == ForeignKey.ACTION_NONE)
            return false;
        // A key that is not deferred is always supported.
        return !fk.isDeferred() || _supportsDeferredConstraints;
    }

    /**
     * Whether a size may be written after the given type name in a column definition.
     */
    protected boolean supportsSizeInColumnDefinition(Column col, String typeName) {
        return true;
    }

    /**
     * SQL to drop the given column; an empty array means the column cannot be dropped.
     */
    public String[] getDropColumnSQL(Column col) {
        return new String[]{ "ALTER TABLE " + getFullName(col.getTable())
            + " DROP COLUMN " + col.getName() };
    }

    /**
     * Whether a result set of the given select can be scrolled.
     */
    public boolean supportsRandomAccessResultSet(Select sel, boolean forUpdate) {
        return true;
    }

    /**
     * The type name of the column in a column definition. Character, binary and decimal
     * columns with a size get it, e.g. VARCHAR(255), unless the name already holds a size, is
     * one of the floating-point or LOB type names, or the database takes no size after it.
     */
    public String getTypeName(Column col) {
        String name;
        boolean sized = false;
        // BOOLEAN shares the BIT type name.
        switch (col.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                name = _bitTypeName;
                break;
            case Types.TINYINT:
                name = _tinyintTypeName;
                break;
            case Types.SMALLINT:
                name = _smallintTypeName;
                break;
            case Types.INTEGER:
                name = _integerTypeName;
                break;
            case Types.BIGINT:
                name = _bigintTypeName;
                break;
            case Types.REAL:
                name = _realTypeName;
                break;
            case Types.FLOAT:
                name = _floatTypeName;
                break;
            case Types.DOUBLE:
                name = _doubleTypeName;
                break;
            case Types.NUMERIC:
                name = _numericTypeName;
                // Only the types marked sized may take a size.
                sized = true;
                break;
            case Types.DECIMAL:
                name = _decimalTypeName;
                sized = true;
                break;
            case Types.CHAR:
                name = _charTypeName;
                sized = true;
                break;
            case Types.VARCHAR:
                name = _varcharTypeName;
                sized = true;
                break;
            case Types.LONGVARCHAR:
                name = _longVarcharTypeName;
                break;
            case Types.CLOB:
                name = _clobTypeName;
                break;
            case Types.BINARY:
                name = _binaryTypeName;
                sized = true;
                break;
            case Types.VARBINARY:
                name = _varbinaryTypeName;
                sized = true;
                break;
            case Types.LONGVARBINARY:
                name = _longVarbinaryTypeName;
                break;
            case Types.DATE:
                name = _dateTypeName;
                break;
            case Types.TIME:
                name = _timeTypeName;
                break;
            case Types.TIMESTAMP:
                name = _timestampTypeName;
                break;
            // Any code not listed, including BLOB and OTHER, gets the blob type name.
            default: // BLOB, and OTHER for serialized values
                name = _blobTypeName;
        }
        // Compared by name because dictionaries may give several types one name: with NUMERIC and
        // DECIMAL set to DOUBLE, a DOUBLE name equals the double type name and gets no size. A
        // size of 0 or less also writes no size.
        if (!sized || col.getSize() <= 0 || name.indexOf('(') != -1
            || name.equals(_doubleTypeName) || name.equals(_realTypeName)
            || name.equals(_floatTypeName)
            || name.equals(_blobTypeName) || name.equals(_clobTypeName)
            || name.equals(_longVarbinaryTypeName)
            || name.equals(_longVarcharTypeName)
            || !supportsSizeInColumnDefinition(col, name))
            return name;
        // e.g. DECIMAL with size 10 and 2 digits gives "DECIMAL(10, 2)"; VARCHAR with size 255 and
        // no digits gives "VARCHAR(255)".
        if (col.getDecimalDigits() > 0)
            return name + "(" + col.getSize() + ", " + col.getDecimalDigits()
                + ")";
        return name + "(" + col.getSize() + ")";
    }

    /**
     * The definition of the column in a CREATE TABLE statement: name, type, then the
     * auto-increment clause, or NOT NULL for a not-null or primary key column. An
     * auto-increment column is not null by itself; where the database has no auto-increment
     * type or clause it is declared like any other column.
     */
    protected String getDeclareColumnSQL(Column col) {
        StringBuffer buf = new StringBuffer(col.getName()).append(' ');
        // A column counts as auto-increment only where the dictionary has an auto-increment type
        // or clause.
        boolean autoInc = col.isAutoIncrement() && (_autoIncrementTypeName
            != null || _autoIncrementClause != null);
        // The auto-increment type replaces both the type and any clause; no NOT NULL is added.
        if (autoInc && _autoIncrementTypeName != null)
            return buf.append(_autoIncrementTypeName).toString();
        buf.append(getTypeName(col));
        // The auto-increment clause takes the place of NOT NULL.
        if (autoInc)
            buf.append(' ').append(_autoIncrementClause);
        else if (col.isNotNull() || col.isPrimaryKey())
            buf.append(" NOT NULL");
        return buf.toString();
    }

    /**
     * SQL to create the table with its columns and primary key.
     */
    public String[] getCreateTableSQL(Table table) {
        StringBuffer buf = new StringBuffer("CREATE TABLE ").
            append(getFullName(table)).append(" (");
        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0)
                buf.append(", ");
            buf.append(getDeclareColumnSQL(cols[i]));
        }
        PrimaryKey pk = table.getPrimaryKey();
        // A logical primary key is not written as a constraint.
        cols = (pk == null || pk.isLogical()) ? new Column[0]
            : pk.getColumns();
        // e.g. columns A (INTEGER, primary key) and B (VARCHAR 255) in schema S give "CREATE TABLE
        // S.T (A INTEGER NOT NULL, B VARCHAR(255), PRIMARY KEY (A))".
        for (int i = 0; i < cols.length; i++)
            buf.append((i == 0) ? ", PRIMARY KEY (" : ", ").
                append(cols[i].getName());
        if (cols.length > 0)
            buf.append(")");
        // Always one statement here; ensureTable runs every statement returned.
        return new String[]{ buf.append(")").toString() };
    }

    /**
     * The full name of the table, qualified by its schema when it has one.
     */
    public String getFullName(Table table) {
        return getFullName(table, false);
    }

    /**
     * The full name of the table, qualified by its schema when it has one; the flag is true
     * when the name is written into mapping information.
     */
    public String getFullName(Table table, boolean logical) {
        Schema schema = table.getSchema();
        // A table with no schema, or with the default schema, gets its bare name.
        if (schema == null || schema.getName() == null)
            return table.getName();
        return schema.getName() + "." + table.getName();
    }

    /**
     * A valid name for a new table in the given schema.
     */
    public String getValidTableName(String name, Schema schema) {
        // The name is made valid first and then made unique among the schema's tables, ignoring
        // case.
        name = makeNameValid(name, _maxTableNameLength);
        if (schema == null)
            return name;
        Table[] tables = schema.getTables();
        String base = name;
        // e.g. with "ITEM" taken, "ITEM" becomes "ITEM1", then "ITEM2" if that is taken too.
        for (int i = 1; containsTable(tables, name); i++)
            name = suffix(base, i, _maxTableNameLength);
        return name;
    }

    /**
     * A valid name for a new primary key of the given table.
     */
    public String getValidPrimaryKeyName(String name, Table table) {
        // The prefixed name is not checked against other key names.
        return makeNameValid("P_" + name, _maxKeyNameLength);
    }

    /**
     * A valid name for a new column of the given table.
     */
    public String getValidColumnName(String name, Table table) {
        name = makeNameValid(name, _maxColumnNameLength);
        if (table == null)
            return name;
        String base = name;
        // Uniqueness uses the table's column lookup, which ignores case.
        for (int i = 1; table.getColumn(name) != null; i++)
            name = suffix(base, i, _maxColumnNameLength);
        return name;
    }

    /**
     * A valid name for a new foreign key from one table to another.
     */
    public String getValidForeignKeyName(String name, Table fromTable,
        Table toTable) {
        return makeNameValid("F_" + name, _maxKeyNameLength);
    }

    /**
     * A valid name for a new index of the given table: it holds the table name and differs
     * from the other index names of the table's schema, as some databases name indexes
     * schema-wide.
     */
    public String getValidIndexName(String name, Table table) {
        // e.g. index name "X" of table "T" starts as "I_T_X".
        name = makeNameValid("I_" + table.getName() + "_" + name,
            _maxKeyNameLength);
        Table[] tables = table.getSchema().getTables();
        String base = name;
        for (int i = 1; containsIndex(tables, name); i++)
            name = suffix(base, i, _maxKeyNameLength);
        return name;
    }

    /**
     * Replace characters that are not letters, digits or underscores, avoid reserved words and
     * shorten to the given length.
     */
    private String makeNameValid(String name, int max) {
        StringBuffer buf = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // isLetterOrDigit also accepts letters and digits outside ASCII.
            buf.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        // A name must start with a letter: "1ABC" becomes "N1ABC" and an empty name becomes "N".
        if (buf.length() == 0 || !Character.isLetter(buf.charAt(0)))
            buf.insert(0, 'N');
        name = buf.toString();
        // e.g. "ORDER" becomes "ORDER0".
        if (_reservedWords.contains(name.toUpperCase(Locale.ENGLISH)))
            name = name + "0";
        // A max of 0 or less means no length limit.
        if (max > 0 && name.length() > max)
            name = name.substring(0, max);
        return name;
    }

    private static String suffix(String base, int i, int max) {
        String suffix = String.valueOf(i);
        // The base is shortened so the total fits: base "ABCDE", 12 and max 6 give "ABCD12".
        if (max > 0 && base.length() + suffix.length() > max)
            base = base.substring(0, max - suffix.length());
        return base + suffix;
    }

    private static boolean containsTable(Table[] tables, String name) {
        for (int i = 0; i < tables.length; i++)
            if (tables[i].getName().equalsIgnoreCase(name))
                return true;
        return false;
    }

    private static boolean containsIndex(Table[] tables, String name) {
        for (int i = 0; i < tables.length; i++) {
            Index[] idxs = tables[i].getIndexes();
            for (int j = 0; j < idxs.length; j++)
                if (name.equalsIgnoreCase(idxs[j].getName()))
                    return true;
        }
        return false;
    }

    /**
     * The java.sql.Types value for a field of the given metadata type code; an unlimited
     * size string becomes a CLOB.
     */
    public int getJDBCType(int metaTypeCode, boolean unlimitedSize) {
        switch (metaTypeCode) {
            case JDOTypes.BOOLEAN:
            case JDOTypes.BOOLEAN_OBJ:
                return Types.BIT;
            case JDOTypes.BYTE:
            case JDOTypes.BYTE_OBJ:
                return Types.TINYINT;
            case JDOTypes.CHAR:
            case JDOTypes.CHAR_OBJ:
                return Types.CHAR;
            case JDOTypes.DOUBLE:
            case JDOTypes.DOUBLE_OBJ:
                return Types.DOUBLE;
            case JDOTypes.FLOAT:
            case JDOTypes.FLOAT_OBJ:
                // FLOAT maps to REAL, a single-precision type; DOUBLE stays DOUBLE.
                return Types.REAL;
            case JDOTypes.INT:
            case JDOTypes.INT_OBJ:
                return Types.INTEGER;
            case JDOTypes.LONG:
            case JDOTypes.LONG_OBJ:
                return Types.BIGINT;
            case JDOTypes.SHORT:
            case JDOTypes.SHORT_OBJ:
                return Types.SMALLINT;
            case JDOTypes.NUMBER:
            case JDOTypes.BIGDECIMAL:
            case JDOTypes.BIGINTEGER:
                return Types.NUMERIC;
            case JDOTypes.STRING:
            case JDOTypes.LOCALE:
                // An unlimited string becomes a CLOB; otherwise VARCHAR, sized by the character
                // field length.
                return (unlimitedSize) ? Types.CLOB : Types.VARCHAR;
            case JDOTypes.DATE:
                return Types.TIMESTAMP;
            // OTHER leaves the type to the driver when values are bound through setObject.
            case JDBCTypes.JDBC_DEFAULT:
                return Types.OTHER;
            default: // Object, array, collection, map, PC and byte[] are serialized
                return Types.BLOB;
        }
    }

    /////////
    // SQL //
    /////////

    /**
     * Build a select statement from its parts; where and order may be null.
     */
    public SQLBuffer toSelect(SQLBuffer selects, SQLBuffer from,
        SQLBuffer where, SQLBuffer order, boolean distinct,
        boolean forUpdate) {
        SQLBuffer buf = new SQLBuffer(this);
        buf.append("SELECT ");
        if (distinct)
            buf.append("DISTINCT ");
        buf.append(selects).append(" FROM ").append(from);
        // An empty where or order buffer counts as absent, so no dangling keyword is written.
        if (where != null && where.getSQL().length() > 0)
            buf.append(" WHERE ").append(where);
        if (order != null && order.getSQL().length() > 0)
            buf.append(" ORDER BY ").append(order);
        // The lock clause is added only when asked for, supported and set.
        if (forUpdate && _supportsSelectForUpdate && _forUpdateClause != null)
            buf.append(" ").append(_forUpdateClause);
        return buf;
    }

    /**
     * SQL92 text for the given join; first is true for the first join of a select.
     */
    public SQLBuffer toSQL92Join(Join join, boolean forUpdate, boolean first) {
        SQLBuffer buf = new SQLBuffer(this);
        // Only the first join writes its left table; later joins extend the text of the earlier
        // ones.
        if (first)
            buf.append(join.getTable1()).append(" ").append(join.getAlias1());
        if (join.getType() == Join.TYPE_CROSS) {
            buf.append(" CROSS JOIN ").append(join.getTable2()).append(" ").
                append(join.getAlias2());
            return buf;
        }
        buf.append((join.getType() == Join.TYPE_OUTER) ? " LEFT OUTER JOIN "
            : " INNER JOIN ");
        buf.append(join.getTable2()).append(" ").append(join.getAlias2()).
            append(" ON ").append(toTraditionalJoin(join));
        return buf;
    }

    /**
     * The conditions of the given join, as written in a where clause: each foreign key column
     * equals its primary key column, and constant joins equal their values.
     */
    public SQLBuffer toTraditionalJoin(Join join) {
        ForeignKey fk = join.getForeignKey();
        // For an inverse join the foreign key columns sit on the second alias and the primary key
        // columns on the first.
        String fkAlias = (join.isForeignKeyInverse()) ? join.getAlias2()
            : join.getAlias1();
        String pkAlias = (join.isForeignKeyInverse()) ? join.getAlias1()
            : join.getAlias2();
        SQLBuffer buf = new SQLBuffer(this);
        Column[] cols = fk.getColumns();
        Column[] pks = fk.getPrimaryKeyColumns();
        for (int i = 0; i < cols.length; i++) {
            // " AND " goes only between conditions; a foreign key with no columns gives empty
            // text.
            if (buf.getSQL().length() > 0)
                buf.append(" AND ");
            // Columns pair by position with the primary key columns, as when the key was joined.
            buf.append(fkAlias).append(".").append(cols[i]).append(" = ").
                append(pkAlias).append(".").append(pks[i]);
        }
        cols = fk.getConstantColumns();
        for (int i = 0; i < cols.length; i++) {
            if (buf.getSQL().length() > 0)
                buf.append(" AND ");
            buf.append(fkAlias).append(".").append(cols[i]).append(" = ").
                appendValue(fk.getConstant(cols[i]));
        }
        pks = fk.getConstantPrimaryKeyColumns();
        for (int i = 0; i < pks.length; i++) {
            if (buf.getSQL().length() > 0)
                buf.append(" AND ");
            buf.append(pkAlias).append(".").append(pks[i]).append(" = ").
                appendValue(fk.getPrimaryKeyConstant(pks[i]));
        }
        return buf;
    }

    /**
     * Hook to replace a class mapping with a database-specific one; returns the argument.
     */
    public ClassMapping replaceMapping(ClassMapping mapping) {
        return mapping;
    }

    /**
     * Hook to replace a field mapping with a database-specific one; returns the argument.
     */
    public FieldMapping replaceMapping(FieldMapping mapping) {
        return mapping;
    }

    /**
     * Hook to replace the configuration's mapping factory with a database-specific one;
     * returns the argument.
     */
    public MappingFactory replaceMappingFactory(MappingFactory factory) {
        return factory;
    }

    /**
     * Hook to replace the configuration's schema factory with a database-specific one;
     * returns the argument.
     */
    public SchemaFactory replaceSchemaFactory(SchemaFactory factory) {
        return factory;
    }

    /////////
    // I/O //
    /////////

    /**
     * Run the last-generated-key query on the given connection and return its value.
     */
    public long getGeneratedKey(Column col, Connection conn)
        throws SQLException {
        Statement stmnt = null;
        ResultSet rs = null;
        try {
            stmnt = conn.createStatement();
            rs = stmnt.executeQuery(_lastGeneratedKeyQuery);
            // No row throws an SQLException with the query text as its message.
            if (!rs.next())
                throw new SQLException(_lastGeneratedKeyQuery);
            return rs.getLong(1);
        } finally {
            // Close errors are ignored so they cannot hide the returned value or an earlier
            // exception.
            if (rs != null)
                try { rs.close(); } catch (SQLException se) {}
            if (stmnt != null)
                try { stmnt.close(); } catch (SQLException se) {}
        }
    }

    public String getString(ResultSet rs, int column)
        throws SQLException {
        return rs.getString(column);
    }

    public void setString(PreparedStatement stmnt, int idx, String val)
        throws SQLException {
        // A null string is bound as a VARCHAR null.
        if (val == null)
            stmnt.setNull(idx, Types.VARCHAR);
        else
            stmnt.setString(idx, val);
    }

    public void setInt(PreparedStatement stmnt, int idx, int val)
        throws SQLException {
        stmnt.setInt(idx, val);
    }

    /**
     * Bind a value of the given java.sql.Types type; Types.OTHER lets the driver choose.
     */
    public void setObject(PreparedStatement stmnt, int idx, Object val,
        int jdbcType)
        throws SQLException {
        if (val == null) {
            // A null of type OTHER is bound as Types.NULL, since there is no concrete type to
            // give.
            stmnt.setNull(idx, (jdbcType == Types.OTHER) ? Types.NULL
                : jdbcType);
            return;
        }
        // A plain java.util.Date becomes a Timestamp keeping its milliseconds; Character and
        // Locale are bound as their strings, and BigInteger as a BigDecimal of the same value.
        if (val instanceof java.util.Date && !(val instanceof java.sql.Date)
            && !(val instanceof java.sql.Time)
            && !(val instanceof Timestamp))
            val = new Timestamp(((java.util.Date) val).getTime());
        else if (val instanceof Character || val instanceof Locale)
            val = val.toString();
        else if (val instanceof BigInteger)
            val = new BigDecimal((BigInteger) val);
        // With OTHER the driver picks the SQL type from the value's class.
        if (jdbcType == Types.OTHER)
            stmnt.setObject(idx, val);
        else
            stmnt.setObject(idx, val, jdbcType);
    }
}
