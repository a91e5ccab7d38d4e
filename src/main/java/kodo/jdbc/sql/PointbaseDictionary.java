/*
 * Sets up the base dictionary for Pointbase: no deferred constraints, BOOLEAN bits, and CLOB and
 * BLOB for all large text and binary data.
 */
package kodo.jdbc.sql;

/**
 * Dictionary for Pointbase.
 */
public class PointbaseDictionary
    extends DBDictionary
{
    public PointbaseDictionary() {
        setPlatform("Pointbase");
        setSupportsDeferredConstraints(false);
        setBitTypeName("BOOLEAN");
        setTinyintTypeName("SMALLINT");
        // Nineteen decimal digits are enough for any Java long.
        setBigintTypeName("NUMERIC(19)");
        setLongVarcharTypeName("CLOB");
        setLongVarbinaryTypeName("BLOB");
        setVarbinaryTypeName("BLOB");
        setBinaryTypeName("BLOB");
    }
}
