package kodo.jdbc.sql;

/**
 * Dictionary for Interbase; its settings are still those of the generic dictionary.
 */
public class InterbaseDictionary
    extends DBDictionary
{
    public InterbaseDictionary() {
    }
}
