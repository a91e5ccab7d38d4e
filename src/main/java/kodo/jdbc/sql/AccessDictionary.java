package kodo.jdbc.sql;

import kodo.jdbc.runtime.JDBCFetchConfiguration;

/**
 * Dictionary for Microsoft Access (the Jet engine, reached through ODBC).
 */
public class AccessDictionary
    extends DBDictionary
{
    public AccessDictionary() {
        setPlatform("Microsoft Access");
        // Jet has no row locks to ask for in a select.
        setSupportsSelectForUpdate(false);
        setSupportsDeferredConstraints(false);
        // Jet needs nested parentheses around more than one SQL92 join, so joins are written as
        // conditions in the where clause.
        setJoinSyntaxConstant(JDBCFetchConfiguration.JOIN_SYNTAX_TRADITIONAL);
        // Table, column and key names are limited to 64 characters.
        setMaxTableNameLength(64);
        setMaxColumnNameLength(64);
        setMaxKeyNameLength(64);

        // COUNTER is Jet's auto-numbered long integer.
        setAutoIncrementTypeName("COUNTER");
        // getGeneratedKey runs this query on the given connection; @@IDENTITY gives the last
        // COUNTER value made there.
        setLastGeneratedKeyQuery("SELECT @@IDENTITY");

        // TINYINT columns are written as SMALLINT.
        setTinyintTypeName("SMALLINT");
        // Jet has no 64-bit integer or, through ODBC, decimal type.
        setBigintTypeName("DOUBLE");
        setNumericTypeName("DOUBLE");
        setDecimalTypeName("DOUBLE");
        setDoubleTypeName("DOUBLE");
        setClobTypeName("MEMO");
        setLongVarcharTypeName("MEMO");
        setBlobTypeName("LONGBINARY");
        setLongVarbinaryTypeName("LONGBINARY");
        setDateTypeName("DATETIME");
        // Dates, times and timestamps all share Jet's one DATETIME type.
        setTimeTypeName("DATETIME");
        setTimestampTypeName("DATETIME");
    }
}
