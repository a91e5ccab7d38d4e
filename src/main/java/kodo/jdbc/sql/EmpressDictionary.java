package kodo.jdbc.sql;

import kodo.jdbc.runtime.JDBCFetchConfiguration;

/**
 * Dictionary for Empress.
 */
public class EmpressDictionary
    extends DBDictionary
{
    public EmpressDictionary() {
        setPlatform("Empress");
        setSupportsSelectForUpdate(false);
        setSupportsDeferredConstraints(false);
        // Joins are written as conditions in the where clause.
        setJoinSyntaxConstant(JDBCFetchConfiguration.JOIN_SYNTAX_TRADITIONAL);

        // Booleans and bytes are stored in SMALLINT, which holds both Java ranges.
        setBitTypeName("SMALLINT");
        setTinyintTypeName("SMALLINT");
        setBigintTypeName("LONGINTEGER");
        // CHAR is variable-length in Empress.
        setVarcharTypeName("CHAR");
        setClobTypeName("TEXT");
        setLongVarcharTypeName("TEXT");
        // Every binary JDBC type, fixed or variable length, maps to the same BULK type.
        setBlobTypeName("BULK");
        setLongVarbinaryTypeName("BULK");
        setVarbinaryTypeName("BULK");
        setBinaryTypeName("BULK");
        // Date and time of day with fractions of a second.
        setTimestampTypeName("MICROTIMESTAMP");
    }
}
