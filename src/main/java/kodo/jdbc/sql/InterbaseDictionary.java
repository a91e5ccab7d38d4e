package kodo.jdbc.sql;

/**
 * Dictionary for Interbase; FirebirdDictionary starts from these settings.
 */
public class InterbaseDictionary
    extends DBDictionary
{
    public InterbaseDictionary() {
        setPlatform("Interbase");
        // FOR UPDATE only names the cursor for positioned updates; it locks nothing.
        setSupportsSelectForUpdate(false);
        setSupportsDeferredConstraints(false);
        // RDB$DATABASE always holds exactly one row, so validation returns one row.
        setValidationSQL("SELECT 1 FROM RDB$DATABASE");
        setMaxTableNameLength(31);
        setMaxColumnNameLength(31);
        setMaxKeyNameLength(31);

        setBitTypeName("SMALLINT");
        setTinyintTypeName("SMALLINT");
        // NUMERIC(18) is stored as a 64-bit integer.
        setBigintTypeName("NUMERIC(18)");
        setRealTypeName("FLOAT");
        setFloatTypeName("DOUBLE PRECISION");
        // Sub-type 1 marks a text BLOB; plain BLOB holds binary data.
        setClobTypeName("BLOB SUB_TYPE 1");
        setLongVarcharTypeName("BLOB SUB_TYPE 1");
        setLongVarbinaryTypeName("BLOB");
        setVarbinaryTypeName("BLOB");
        setBinaryTypeName("BLOB");
    }

    /**
     * There is no CROSS JOIN: a cross join (TYPE_CROSS) is written as a comma-separated table
     * list, e.g. "A t0, B t1".
     */
    public SQLBuffer toSQL92Join(Join join, boolean forUpdate, boolean first) {
        // Inner and outer joins keep the standard syntax.
        if (join.getType() != Join.TYPE_CROSS)
            return super.toSQL92Join(join, forUpdate, first);

        SQLBuffer buf = new SQLBuffer(this);
        // Only the first join of a list writes the left table; later ones continue the list,
        // giving "A t0, B t1, C t2".
        if (first)
            buf.append(join.getTable1()).append(" ").
                append(join.getAlias1());
        buf.append(", ");
        buf.append(join.getTable2()).append(" ").
            append(join.getAlias2());
        return buf;
    }
}
