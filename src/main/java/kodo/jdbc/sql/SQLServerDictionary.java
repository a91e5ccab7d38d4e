package kodo.jdbc.sql;

/**
 * Dictionary for Microsoft SQL Server; it shares its origins, and so most settings, with
 * Sybase.
 */
public class SQLServerDictionary
    extends SybaseDictionary
{
    public SQLServerDictionary() {
        super();
        setPlatform("Microsoft SQL Server");
        // An update lock is held to the end of the transaction without blocking readers.
        setForUpdateClause("WITH (UPDLOCK)");
        // Table, column and key names may be up to 128 characters.
        setMaxTableNameLength(128);
        setMaxColumnNameLength(128);
        setMaxKeyNameLength(128);

        // There is no separate auto-increment type; columns get the IDENTITY clause instead.
        setAutoIncrementTypeName(null);
        setAutoIncrementClause("IDENTITY");
        setBitTypeName("BIT");
        setBigintTypeName("BIGINT");
    }
}
