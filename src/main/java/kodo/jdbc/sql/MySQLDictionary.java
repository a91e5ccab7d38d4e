/*
 * Adapts the base dictionary to MySQL. Generated keys come from AUTO_INCREMENT columns and are
 * read back through LAST_INSERT_ID().
 */
package kodo.jdbc.sql;

/**
 * Dictionary for MySQL.
 */
public class MySQLDictionary
    extends DBDictionary
{
    public MySQLDictionary() {
        setPlatform("MySQL");
        setLastGeneratedKeyQuery("SELECT LAST_INSERT_ID()");
        setAutoIncrementClause("AUTO_INCREMENT");
        setSupportsDeferredConstraints(false);
        setValidationSQL("SELECT NOW()");
        // MySQL identifiers may be up to 64 characters long.
        setMaxTableNameLength(64);
        setMaxColumnNameLength(64);
        setMaxKeyNameLength(64);
        setClobTypeName("TEXT");
        setLongVarcharTypeName("TEXT");
        setLongVarbinaryTypeName("LONG VARBINARY");
        setBitTypeName("BIT");
        setDoubleTypeName("DOUBLE");
        setNumericTypeName("DOUBLE");
        // MySQL rejects a derived table in FROM unless it has an alias.
        setRequiresAliasForSubselect(true);
    }
}
