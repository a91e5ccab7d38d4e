package kodo.jdbc.sql;

/**
 * Dictionary for Access; its settings are still those of the generic dictionary.
 */
public class AccessDictionary
    extends DBDictionary
{
    public AccessDictionary() {
    }
}
