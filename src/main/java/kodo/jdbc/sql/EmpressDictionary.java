package kodo.jdbc.sql;

/**
 * Dictionary for Empress; its settings are still those of the generic dictionary.
 */
public class EmpressDictionary
    extends DBDictionary
{
    public EmpressDictionary() {
    }
}
