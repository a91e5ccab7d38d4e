package kodo.jdbc.sql;

import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;

/**
 * One join between two aliased tables, written out by the dictionary.
 */
public class Join
{
    /**
     * Join types: inner, left outer, and a plain comma-separated table list.
     */
    public static final int TYPE_INNER = 0;
    public static final int TYPE_OUTER = 1;
    public static final int TYPE_CROSS = 2;

    private final Table _table1;
    private final String _alias1;
    private final Table _table2;
    private final String _alias2;
    /**
     * Null for a cross join, which follows no key.
     */
    private final ForeignKey _fk;
    private final boolean _inverse;
    /**
     * One of the TYPE constants; the constructor does not check it.
     */
    private final int _type;

    /**
     * @param fk the foreign key the join follows, or null for a cross join
     * @param inverse true when the first table is the key's primary key table
     */
    public Join(Table table1, String alias1, Table table2, String alias2,
        ForeignKey fk, boolean inverse, int type) {
        _table1 = table1;
        _alias1 = alias1;
        _table2 = table2;
        _alias2 = alias2;
        _fk = fk;
        _inverse = inverse;
        _type = type;
    }

    public int getType() {
        return _type;
    }

    public Table getTable1() {
        return _table1;
    }

    public String getAlias1() {
        return _alias1;
    }

    public Table getTable2() {
        return _table2;
    }

    public String getAlias2() {
        return _alias2;
    }

    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * Whether the first table is the foreign key's primary key table, so the join runs from
     * the referenced table to the referencing one.
     */
    public boolean isForeignKeyInverse() {
        return _inverse;
    }

    /**
     * The same join written from the second table to the first.
     */
    public Join reverse() {
        // Swapping the tables flips the inverse flag, so the join still follows the same key, now
        // from the other end. Foreign key and type are kept, and reversing twice gives back the
        // same fields.
        return new Join(_table2, _alias2, _table1, _alias1, _fk, !_inverse,
            _type);
    }
}
