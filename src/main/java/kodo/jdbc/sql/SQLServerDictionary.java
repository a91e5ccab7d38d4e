package kodo.jdbc.sql;

/**
 * Dictionary for SQLServer; its settings are still those of the generic dictionary.
 */
public class SQLServerDictionary
    extends DBDictionary
{
    public SQLServerDictionary() {
    }
}
