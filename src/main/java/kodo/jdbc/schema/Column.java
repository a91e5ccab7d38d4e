package kodo.jdbc.schema;

import java.sql.Types;

/**
 * A column of a {@link Table}: name, JDBC type, size and flags, plus a
 * reference count of the mappings that use it. Columns sort by their
 * position in the table, which is the order they were added in.
 */
public class Column
    implements Comparable {

    private final String _name;
    private final Table _table;
    private final int _position;
    private int _type = Types.OTHER;
    private int _size = 0;
    private int _decimals = 0;
    private String _default = null;
    private boolean _notNull = false;
    private boolean _pk = false;
    private boolean _autoInc = false;
    private int _refCount = 0;
    private int _priority = 0;

    /**
     * The position never changes after creation; compareTo orders columns by it.
     */
    Column(String name, Table table, int position) {
        _name = name;
        _table = table;
        _position = position;
    }

    public String getName() {
        return _name;
    }

    /**
     * The full name of the table, a dot, then the column name.
     */
    public String getFullName() {
        return _table.getFullName() + "." + _name;
    }

    public Table getTable() {
        return _table;
    }

    /**
     * The {@link Types} value of the column.
     */
    public int getType() {
        return _type;
    }

    public void setType(int jdbcType) {
        _type = jdbcType;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(int size) {
        _size = size;
    }

    public int getDecimalDigits() {
        return _decimals;
    }

    public void setDecimalDigits(int digits) {
        _decimals = digits;
    }

    /**
     * The default value given by the database, or null if none.
     */
    public String getDefault() {
        return _default;
    }

    public boolean isNotNull() {
        return _notNull;
    }

    public void setNotNull(boolean notNull) {
        _notNull = notNull;
    }

    public boolean isPrimaryKey() {
        return _pk;
    }

    /**
     * Set by {@link PrimaryKey} as columns join and leave it.
     */
    public void setPrimaryKey(boolean pk) {
        _pk = pk;
    }

    public boolean isAutoIncrement() {
        return _autoInc;
    }

    public void setAutoIncrement(boolean autoInc) {
        _autoInc = autoInc;
    }

    /**
     * The highest priority this column was referenced with. A column with a
     * priority above 20 is never set to null by the mappings.
     */
    public int getPriority() {
        return _priority;
    }

    /**
     * Record a use of this column by a mapping.
     */
    public void ref() {
        _refCount++;
    }

    /**
     * Record a use of this column and raise its priority to at least the
     * given value. Balanced by one {@link #deref}.
     */
    public void ref(int priority) {
        ref();
        // Priority only rises: deref does not lower it, so it stays the highest priority ever
        // referenced.
        if (priority > _priority)
            _priority = priority;
    }

    /**
     * Release a use recorded by {@link #ref}.
     */
    public void deref() {
        _refCount--;
    }

    /**
     * The number of uses; 0 means unused.
     */
    public int getRefCount() {
        return _refCount;
    }

    /**
     * Whether this column can hold values of the given JDBC type and size.
     * Types of the same kind (numbers, characters, binary data, dates and
     * times) accept one another; {@link Types#OTHER} on either side accepts
     * anything. A positive size must fit a sized character or binary
     * column; 0 means any size and -1 unlimited.
     */
    public boolean isCompatible(int jdbcType, int size) {
        // This check comes first, so an unknown type on either side never fails on kind.
        if (jdbcType == Types.OTHER || _type == Types.OTHER)
            return true;
        int kind = getKind(_type);
        // Types of different kinds, or types with no kind, match only themselves. For example, a
        // VARCHAR column rejects INTEGER, and an ARRAY column accepts only ARRAY.
        if (kind != getKind(jdbcType) || kind == 0)
            return jdbcType == _type;
        // Size matters only for character and binary types, and only when both sizes are positive.
        // For example, VARCHAR(10) rejects size 20 but accepts 0 or -1. Numbers and times never
        // fail on size.
        if (size > 0 && _size > 0 && size > _size
            && (kind == KIND_CHAR || kind == KIND_BINARY))
            return false;
        return true;
    }

    private static final int KIND_NUMBER = 1;
    private static final int KIND_CHAR = 2;
    private static final int KIND_BINARY = 3;
    private static final int KIND_TIME = 4;

    /**
     * The kind of the given JDBC type, 0 if it has none.
     */
    private static int getKind(int jdbcType) {
        switch (jdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return KIND_NUMBER;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return KIND_CHAR;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return KIND_BINARY;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return KIND_TIME;
            default:
                return 0;
        }
    }

    /**
     * Type name and size, for messages, e.g. <code>VARCHAR(255)</code>.
     */
    public String getDescription() {
        String desc = Schemas.getJDBCName(_type);
        // A size of 0 or less prints the bare type name. A DECIMAL of size 10 with 2 decimals
        // prints DECIMAL(10,2).
        if (_size <= 0)
            return desc;
        if (_decimals > 0)
            return desc + "(" + _size + "," + _decimals + ")";
        return desc + "(" + _size + ")";
    }

    /**
     * Orders the columns of a table by their position in it. Columns of
     * different tables order by table name first.
     */
    public int compareTo(Object other) {
        Column col = (Column) other;
        // Tables are compared by reference first. Two distinct tables with the same full name fall
        // through to position.
        if (col._table != _table) {
            int cmp = _table.getFullName().compareTo
                (col._table.getFullName());
            if (cmp != 0)
                return cmp;
        }
        if (_position != col._position)
            return (_position < col._position) ? -1 : 1;
        // Name breaks a position tie, which can only arise between columns of different tables
        // with the same name.
        return _name.compareTo(col._name);
    }

    /**
     * The bare column name, so a column can be written into SQL text.
     */
    public String toString() {
        return _name;
    }
}
