package kodo.jdbc.meta;

/**
 * Type codes that exist only in the JDBC layer, next to the JDO type codes.
 */
public interface JDBCTypes {

    /**
     * Read and write the value as a byte array.
     */
    public static final int BYTES = 1004;

    /**
     * Let the driver choose the type (getObject/setObject).
     */
    public static final int JDBC_DEFAULT = 1012;
}
