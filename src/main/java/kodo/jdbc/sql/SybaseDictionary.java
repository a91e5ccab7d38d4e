package kodo.jdbc.sql;

/**
 * Dictionary for Sybase Adaptive Server Enterprise; SQLServerDictionary starts from these
 * settings. Rows are locked by a table hint written after the FROM list (the for-update clause),
 * not by a clause at the end of the select.
 */
public class SybaseDictionary
    extends DBDictionary
{
    public SybaseDictionary() {
        setPlatform("Sybase");
        setForUpdateClause("HOLDLOCK");
        // The hint follows the table list, so only single-table selects can lock.
        setSupportsLockingWithMultipleTables(false);
        setSupportsLockingWithOuterJoin(false);
        setSupportsLockingWithInnerJoin(false);
        setSupportsDeferredConstraints(false);
        setValidationSQL("SELECT GETDATE()");
        setMaxTableNameLength(30);
        setMaxColumnNameLength(30);
        setMaxKeyNameLength(30);
        setReservedWords("IDENTITY,PERCENT,PLAN,FILE,TRAN,SYSTEM_USER");

        // IDENTITY columns must be numeric with no decimal digits.
        setAutoIncrementTypeName("NUMERIC(38) IDENTITY");
        // Reads the value of the most recent IDENTITY insert on this connection.
        setLastGeneratedKeyQuery("SELECT @@IDENTITY");

        // BIT columns cannot hold null here; TINYINT is unsigned, so bytes need SMALLINT.
        setBitTypeName("TINYINT");
        setTinyintTypeName("SMALLINT");
        setBigintTypeName("NUMERIC(38)");
        setClobTypeName("TEXT");
        setLongVarcharTypeName("TEXT");
        setBlobTypeName("IMAGE");
        setLongVarbinaryTypeName("IMAGE");
        setDateTypeName("DATETIME");
        setTimeTypeName("DATETIME");
        setTimestampTypeName("DATETIME");
    }

    /**
     * A select that locks gets the for-update clause as a table hint after the FROM list, e.g.
     * "FROM A t0 HOLDLOCK", and no clause at the end.
     */
    public SQLBuffer toSelect(SQLBuffer selects, SQLBuffer from,
        SQLBuffer where, SQLBuffer order, boolean distinct,
        boolean forUpdate) {
        // Without select-for-update support or a clause, the FROM list is left as it is and the
        // select does not lock.
        if (forUpdate && getSupportsSelectForUpdate()
            && getForUpdateClause() != null)
            from = new SQLBuffer(this).append(from).append(" ").
                append(getForUpdateClause());
        // Passing false keeps the superclass from also appending a for-update clause at the end;
        // the hint is already in the FROM list.
        return super.toSelect(selects, from, where, order, distinct, false);
    }
}
