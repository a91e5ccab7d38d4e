package kodo.jdbc.sql;

/**
 * Dictionary for FoxPro; its settings are still those of the generic dictionary.
 */
public class FoxProDictionary
    extends DBDictionary
{
    public FoxProDictionary() {
    }
}
