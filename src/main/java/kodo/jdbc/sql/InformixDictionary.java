package kodo.jdbc.sql;

/**
 * Dictionary for Informix.
 */
public class InformixDictionary
    extends DBDictionary
{
    public InformixDictionary() {
        setPlatform("Informix");
        setSupportsDeferredConstraints(false);
        // The system catalog table always exists, and FIRST 1 makes it yield one row.
        setValidationSQL("SELECT FIRST 1 CURRENT FROM informix.systables");
        // Table, column and key names are limited to 18 characters.
        setMaxTableNameLength(18);
        setMaxColumnNameLength(18);
        setMaxKeyNameLength(18);
        // FOR UPDATE is only allowed on a single table without DISTINCT or ORDER BY.
        setSupportsLockingWithDistinctClause(false);
        setSupportsLockingWithMultipleTables(false);
        setSupportsLockingWithOrderClause(false);
        setSupportsLockingWithOuterJoin(false);
        setSupportsLockingWithInnerJoin(false);

        // SERIAL8 is an auto-numbered 64-bit integer; DBINFO reads the last one of the session.
        setAutoIncrementTypeName("SERIAL8");
        // FIRST 1 gives DBINFO a single row to be read from.
        setLastGeneratedKeyQuery("SELECT FIRST 1 DBINFO('serial8') FROM"
            + " informix.systables");

        setBitTypeName("SMALLINT");
        setTinyintTypeName("SMALLINT");
        setBigintTypeName("INT8");
        setRealTypeName("SMALLFLOAT");
        setDoubleTypeName("FLOAT");
        setNumericTypeName("DECIMAL");
        setClobTypeName("TEXT");
        setLongVarcharTypeName("TEXT");
        setBlobTypeName("BYTE");
        setLongVarbinaryTypeName("BYTE");
        setVarbinaryTypeName("BYTE");
        setBinaryTypeName("BYTE");
        setTimeTypeName("DATETIME HOUR TO SECOND");
        // FRACTION(3) keeps milliseconds, the precision of java.util.Date.
        setTimestampTypeName("DATETIME YEAR TO FRACTION(3)");
    }
}
