package kodo.jdbc.sql;

/**
 * Dictionary for PostgreSQL.
 */
public class PostgresDictionary
    extends DBDictionary
{
    public PostgresDictionary() {
        setPlatform("PostgreSQL");
        setValidationSQL("SELECT NOW()");
        setMaxTableNameLength(63);
        setMaxColumnNameLength(63);
        setMaxKeyNameLength(63);
        setBinaryTypeName("BYTEA");
        setVarbinaryTypeName("BYTEA");
        setLongVarbinaryTypeName("BYTEA");
        setClobTypeName("TEXT");
        setLongVarcharTypeName("TEXT");
        setBitTypeName("BOOLEAN");
        setTinyintTypeName("SMALLINT");
        setNumericTypeName("NUMERIC");
        setSupportsLockingWithDistinctClause(false);
        setSupportsLockingWithOuterJoin(false);
        setRequiresAliasForSubselect(true);
    }
}
