package kodo.jdbc.sql;

/**
 * Dictionary for Pointbase; its settings are still those of the generic dictionary.
 */
public class PointbaseDictionary
    extends DBDictionary
{
    public PointbaseDictionary() {
    }
}
