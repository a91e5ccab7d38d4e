package kodo.jdbc.sql;

import java.sql.SQLException;

/**
 * Dictionary for Oracle. Byte arrays and strings above the embedded size limits are written
 * through BLOB/CLOB locators by the Oracle field mappings of this package.
 */
public class OracleDictionary
    extends DBDictionary
{
    public OracleDictionary() {
    }

    /**
     * Largest byte array written inline; larger ones go through a BLOB locator.
     */
    public int getMaxEmbeddedBlobSize() {
        throw new UnsupportedOperationException("#11");
    }

    /**
     * Longest string written inline; longer ones go through a CLOB locator.
     */
    public int getMaxEmbeddedClobSize() {
        throw new UnsupportedOperationException("#11");
    }

    /**
     * Write the bytes into the given BLOB locator.
     */
    public void putBytes(Object blob, byte[] data)
        throws SQLException {
        throw new UnsupportedOperationException("#11");
    }

    /**
     * Write the string into the given CLOB locator.
     */
    public void putString(Object clob, String data)
        throws SQLException {
        throw new UnsupportedOperationException("#11");
    }
}
