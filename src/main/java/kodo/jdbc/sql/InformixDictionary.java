package kodo.jdbc.sql;

/**
 * Dictionary for Informix; its settings are still those of the generic dictionary.
 */
public class InformixDictionary
    extends DBDictionary
{
    public InformixDictionary() {
    }
}
