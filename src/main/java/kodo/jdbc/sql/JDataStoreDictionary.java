package kodo.jdbc.sql;

/**
 * Dictionary for JDataStore; its settings are still those of the generic dictionary.
 */
public class JDataStoreDictionary
    extends DBDictionary
{
    public JDataStoreDictionary() {
    }
}
