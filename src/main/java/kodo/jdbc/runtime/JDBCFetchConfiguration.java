package kodo.jdbc.runtime;

import kodo.runtime.FetchConfiguration;

/**
 * Extension to {@link FetchConfiguration} with JDBC-specific settings.
 *
 */
public interface JDBCFetchConfiguration
    extends FetchConfiguration
{

    /**
     * Modes for determining the size of large result sets.
     */
    public static final int SIZE_UNKNOWN = 0;
    /**
     * Values for setLRSSize. Each group below restarts at 0, so values overlap between groups and
     * only the names tell them apart; pass each setter the constants of its own group.
     */
    public static final int SIZE_LAST = 1;
    public static final int SIZE_QUERY = 2;

    /**
     * Join syntax constants.
     */
    public static final int JOIN_SYNTAX_SQL92 = 0;
    public static final int JOIN_SYNTAX_TRADITIONAL = 1;
    /**
     * Values for setJoinSyntax.
     */
    public static final int JOIN_SYNTAX_DATABASE = 2;

    /**
     * Vertical query modes.
     */
    public static final int QUERY_PER_SUBCLASS = 0;
    /**
     * Values for setVerticalQueryMode; the result set type and fetch direction settings take
     * java.sql.ResultSet constants instead.
     */
    public static final int QUERY_BASE_TABLES = 1;

    /**
     * The JDBC result set type to use for lrs.
     *
     * @see ResultSet
     */
    public int getResultSetType();

    /**
     * The JDBC result set type to use for lrs.
     */
    public void setResultSetType(int type);

    /**
     * The JDBC fetch direction to use when loading LRS result sets.
     *
     * @see ResultSet
     */
    public int getFetchDirection();

    /**
     * The JDBC fetch direction to use when loading LRS result sets.
     */
    public void setFetchDirection(int direction);

    /**
     * The LRS size mode to use when loading LRS result sets.
     */
    public int getLRSSize();

    /**
     * The LRS size mode to use when loading LRS result sets.
     */
    public void setLRSSize(int size);

    /**
     * The join syntax to use when finding instances.
     */
    public int getJoinSyntax();

    /**
     * The join syntax to use when finding instances.
     */
    public void setJoinSyntax(int syntax);

    /**
     * The mode to use when executing vertical queries.
     */
    public int getVerticalQueryMode();

    /**
     * The mode to use when executing vertical queries.
     */
    public void setVerticalQueryMode(int mode);
}
