/*
 * Sets up the base dictionary for JDataStore: no deferred constraints, BOOLEAN bits, SMALLINT
 * tinyints, and LONGVARCHAR and LONGVARBINARY for large text and binary data.
 */
package kodo.jdbc.sql;

/**
 * Dictionary for Borland JDataStore.
 */
public class JDataStoreDictionary
    extends DBDictionary
{
    public JDataStoreDictionary() {
        setPlatform("Borland JDataStore");
        setSupportsDeferredConstraints(false);
        setBitTypeName("BOOLEAN");
        setTinyintTypeName("SMALLINT");
        setClobTypeName("LONGVARCHAR");
        setBlobTypeName("LONGVARBINARY");
    }
}
