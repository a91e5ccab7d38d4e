package kodo.jdbc.sql;

import kodo.jdbc.schema.ForeignKey;

/**
 * Dictionary for Visual FoxPro, reached through its ODBC driver.
 */
public class FoxProDictionary
    extends DBDictionary
{
    public FoxProDictionary() {
        setPlatform("Visual FoxPro");
        setSupportsSelectForUpdate(false);
        setSupportsDeferredConstraints(false);
        // Field names of free tables and index tags hold at most 10 characters.
        setMaxColumnNameLength(10);
        setMaxKeyNameLength(10);
        // The same 254-character limit as the CHAR type mapped below.
        setMaxCharacterFieldLength(254);

        // Booleans map to LOGICAL; byte and short values widen to INTEGER.
        setBitTypeName("LOGICAL");
        setTinyintTypeName("INTEGER");
        setSmallintTypeName("INTEGER");
        // NUMERIC(20) has room for every long: 9223372036854775807 has 19 digits, plus the sign.
        setBigintTypeName("NUMERIC(20)");
        setRealTypeName("DOUBLE");
        setFloatTypeName("DOUBLE");
        setDoubleTypeName("DOUBLE");
        setDecimalTypeName("NUMERIC");
        // Character fields are fixed-width, up to 254 characters.
        setVarcharTypeName("CHAR");
        setClobTypeName("MEMO");
        setLongVarcharTypeName("MEMO");
        setBlobTypeName("GENERAL");
        setLongVarbinaryTypeName("GENERAL");
        setVarbinaryTypeName("GENERAL");
        setBinaryTypeName("GENERAL");
        setTimeTypeName("DATETIME");
        setTimestampTypeName("DATETIME");
    }

    /**
     * Relations between FoxPro tables are not declared through SQL foreign keys.
     */
    public boolean supportsForeignKey(ForeignKey fk) {
        return false;
    }
}
