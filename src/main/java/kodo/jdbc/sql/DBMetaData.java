/*
 * Copies six values out of a JDBC DatabaseMetaData into public fields in the constructor, so later
 * reads hit these fields instead of the driver, and renders them as one comma-separated line in
 * toString.
 */
package kodo.jdbc.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Snapshot of the database metadata, taken once when the dictionary is created.
 */
public class DBMetaData
{
    public String url;
    public String databaseProductName;
    public String databaseProductVersion;
    public String driverName;
    public String driverVersion;
    public boolean supportsBatchUpdates;

    public DBMetaData(DatabaseMetaData meta)
        throws SQLException {
        // The getters run in this order, and any SQLException escapes the constructor, so no
        // partially filled instance is produced.
        url = meta.getURL();
        databaseProductName = meta.getDatabaseProductName();
        databaseProductVersion = meta.getDatabaseProductVersion();
        driverName = meta.getDriverName();
        driverVersion = meta.getDriverVersion();
        supportsBatchUpdates = meta.supportsBatchUpdates();
    }

    /**
     * The full metadata listing.
     */
    public String toString() {
        // Values are concatenated as they are, so a null from the driver appears as the text null.
        return "url: " + url
            + ", databaseProductName: " + databaseProductName
            + ", databaseProductVersion: " + databaseProductVersion
            + ", driverName: " + driverName
            + ", driverVersion: " + driverVersion
            + ", supportsBatchUpdates: " + supportsBatchUpdates;
    }
}
