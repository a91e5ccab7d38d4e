package kodo.jdbc.sql;

import java.sql.SQLException;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalDataStoreException;

/**
 * Helpers that turn SQL exceptions into JDO exceptions, keeping the SQL state and vendor
 * error code in the message and the SQL exception as the cause.
 */
public class SQLExceptions
{
    /**
     * A data store exception for the given SQL exception, for the caller to throw.
     */
    public static RuntimeException getDataStore(SQLException se) {
        // The message keeps the SQL state and vendor code; the SQL exception is kept as the cause.
        return new JDODataStoreException(getMessage(se), se);
    }

    /**
     * A fatal data store exception for the given SQL exception, for the caller to throw.
     */
    public static RuntimeException getFatalDataStore(SQLException se) {
        return new JDOFatalDataStoreException(getMessage(se), se);
    }

    private static String getMessage(SQLException se) {
        // For example: "Deadlock {SQLState: 40001, ErrorCode: 1205}".
        return se.getMessage() + " {SQLState: " + se.getSQLState()
            + ", ErrorCode: " + se.getErrorCode() + "}";
    }
}
