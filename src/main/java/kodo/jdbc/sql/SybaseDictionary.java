package kodo.jdbc.sql;

/**
 * Dictionary for Sybase; its settings are still those of the generic dictionary.
 */
public class SybaseDictionary
    extends DBDictionary
{
    public SybaseDictionary() {
    }
}
