package kodo.jdbc.sql;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.meta.ByteArrayFieldMapping;
import kodo.jdbc.meta.ClobFieldMapping;
import kodo.jdbc.meta.DBMappingFactory;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.schema.DBSchemaFactory;
import kodo.jdbc.schema.SchemaFactory;

/**
 * Dictionary for Oracle. Byte arrays and strings above the embedded size limits are written
 * through BLOB/CLOB locators by the Oracle field mappings of this package.
 */
public class OracleDictionary
    extends DBDictionary
{
    /**
     * 4000 bytes is the inline limit for Oracle VARCHAR2 and RAW values.
     */
    private int _maxEmbeddedBlobSize = 4000;
    private int _maxEmbeddedClobSize = 4000;

    public OracleDictionary() {
        setPlatform("Oracle");
        setValidationSQL("SELECT SYSDATE FROM DUAL");
        setMaxTableNameLength(30);
        setMaxColumnNameLength(30);
        setMaxKeyNameLength(30);
        // FOR UPDATE cannot be combined with DISTINCT.
        setSupportsLockingWithDistinctClause(false);
        // Comma-separated, with no spaces between words.
        setReservedWords("ACCESS,AUDIT,COMMENT,FILE,LEVEL,LONG,MODE,NUMBER,"
            + "RAW,RESOURCE,ROW,ROWID,ROWNUM,SESSION,SIZE,SYSDATE,UID");

        // Every number is a NUMBER; the precision keeps the Java range.
        setBitTypeName("NUMBER(1)");
        // For example, NUMBER(3) covers byte's -128 to 127 and NUMBER(10) covers int's 2147483647.
        setTinyintTypeName("NUMBER(3)");
        setSmallintTypeName("NUMBER(5)");
        setIntegerTypeName("NUMBER(10)");
        setBigintTypeName("NUMBER(19)");
        setNumericTypeName("NUMBER");
        setDecimalTypeName("NUMBER");
        setVarcharTypeName("VARCHAR2");
        // Long text also goes to CLOB, which the clob mapping writes through locators above the
        // limit.
        setLongVarcharTypeName("CLOB");
        // All binary data goes into BLOBs, which the byte array mapping writes through locators.
        setLongVarbinaryTypeName("BLOB");
        setVarbinaryTypeName("BLOB");
        setBinaryTypeName("BLOB");
        // DATE holds a date and a time of day.
        setTimeTypeName("DATE");
    }

    /**
     * Largest byte array written inline; larger ones go through a BLOB locator.
     */
    public int getMaxEmbeddedBlobSize() {
        return _maxEmbeddedBlobSize;
    }

    /**
     * The size is not range-checked.
     */
    public void setMaxEmbeddedBlobSize(int size) {
        _maxEmbeddedBlobSize = size;
    }

    /**
     * Longest string written inline; longer ones go through a CLOB locator.
     */
    public int getMaxEmbeddedClobSize() {
        return _maxEmbeddedClobSize;
    }

    public void setMaxEmbeddedClobSize(int size) {
        _maxEmbeddedClobSize = size;
    }

    /**
     * Write the bytes into the given BLOB locator, replacing its content.
     */
    public void putBytes(Object blob, byte[] data)
        throws SQLException {
        Blob b = (Blob) blob;
        // LOB positions start at 1. setBytes overwrites from the start but leaves any older tail,
        // so 4 new bytes over 10 old ones still give a length of 10 until truncated to 4.
        b.setBytes(1, data);
        if (b.length() > data.length)
            b.truncate(data.length);
    }

    /**
     * Write the string into the given CLOB locator, replacing its content.
     */
    public void putString(Object clob, String data)
        throws SQLException {
        Clob c = (Clob) clob;
        // As for bytes: a shorter new string leaves the old tail until the truncate.
        c.setString(1, data);
        if (c.length() > data.length())
            c.truncate(data.length());
    }

    /**
     * A null BLOB or CLOB is bound as an empty LOB, so the row gets a locator that oversized
     * values are written through afterwards.
     */
    public void setObject(PreparedStatement stmnt, int idx, Object val,
        int jdbcType)
        throws SQLException {
        // Only a null with a LOB type takes these branches; non-null LOBs and every other type get
        // the default binding.
        if (val == null && jdbcType == Types.BLOB)
            stmnt.setBlob(idx, stmnt.getConnection().createBlob());
        else if (val == null && jdbcType == Types.CLOB)
            stmnt.setClob(idx, stmnt.getConnection().createClob());
        else
            super.setObject(stmnt, idx, val, jdbcType);
    }

    /**
     * Byte array and clob mappings are replaced by the Oracle ones, which write values above
     * the embedded limits through locators. Subclasses of those mappings are kept.
     */
    public FieldMapping replaceMapping(FieldMapping mapping) {
        // After replacement the class no longer matches, so calling this again on the result
        // returns it unchanged.
        if (mapping.getClass() == ByteArrayFieldMapping.class)
            return new OracleByteArrayFieldMapping((ByteArrayFieldMapping)
                mapping);
        if (mapping.getClass() == ClobFieldMapping.class)
            return new OracleClobFieldMapping((ClobFieldMapping) mapping);
        return mapping;
    }

    /**
     * The database mapping factory is replaced by one that writes the mapping text through CLOB
     * locators.
     */
    public MappingFactory replaceMappingFactory(MappingFactory factory) {
        // As for mappings, a factory that was already replaced is returned unchanged on a second
        // call.
        if (factory.getClass() == DBMappingFactory.class)
            return new OracleDBMappingFactory((DBMappingFactory) factory, this);
        return factory;
    }

    /**
     * The database schema factory is replaced by one that writes the schema text through a
     * CLOB locator.
     */
    public SchemaFactory replaceSchemaFactory(SchemaFactory factory) {
        if (factory.getClass() == DBSchemaFactory.class)
            return new OracleDBSchemaFactory((DBSchemaFactory) factory, this);
        return factory;
    }
}
