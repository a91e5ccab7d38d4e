package kodo.jdbc.runtime;

import java.sql.ResultSet;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.FetchConfigurationImpl;

/**
 * Default {@link JDBCFetchConfiguration}: forward-only result sets read
 * forward, large result set sizes by query, the dictionary's join syntax
 * and one query per subclass.
 */
public class JDBCFetchConfigurationImpl
    extends FetchConfigurationImpl
    implements JDBCFetchConfiguration {

    private int _resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    private int _fetchDirection = ResultSet.FETCH_FORWARD;
    private int _lrsSize = SIZE_QUERY;
    private int _joinSyntax = JOIN_SYNTAX_DATABASE;
    private int _verticalQueryMode = QUERY_PER_SUBCLASS;

    public int getResultSetType() {
        return _resultSetType;
    }

    public void setResultSetType(int type) {
        _resultSetType = type;
    }

    public int getFetchDirection() {
        return _fetchDirection;
    }

    public void setFetchDirection(int direction) {
        _fetchDirection = direction;
    }

    public int getLRSSize() {
        return _lrsSize;
    }

    public void setLRSSize(int size) {
        _lrsSize = size;
    }

    public int getJoinSyntax() {
        return _joinSyntax;
    }

    public void setJoinSyntax(int syntax) {
        _joinSyntax = syntax;
    }

    public int getVerticalQueryMode() {
        return _verticalQueryMode;
    }

    public void setVerticalQueryMode(int mode) {
        _verticalQueryMode = mode;
    }

    /**
     * The clone is a copy-on-write JDBC wrapper around this instance.
     */
    public Object clone() {
        // This is not a field copy: the result wraps this instance. Fresh objects of this type
        // come from newInstance instead.
        return new CopyOnWriteJDBCFetchConfiguration(this);
    }

    protected FetchConfigurationImpl newInstance() {
        // Overridden so the instances the superclass makes through this method are JDBC
        // configurations, which copy can fill with the JDBC settings.
        return new JDBCFetchConfigurationImpl();
    }

    /**
     * Also copies the JDBC settings when the given configuration has them.
     */
    public void copy(FetchConfiguration fetch) {
        // The shared settings are copied first. The JDBC settings are copied only from a JDBC
        // configuration; otherwise this instance keeps its own.
        super.copy(fetch);
        if (fetch instanceof JDBCFetchConfiguration) {
            JDBCFetchConfiguration jfetch = (JDBCFetchConfiguration) fetch;
            setResultSetType(jfetch.getResultSetType());
            setFetchDirection(jfetch.getFetchDirection());
            setLRSSize(jfetch.getLRSSize());
            setJoinSyntax(jfetch.getJoinSyntax());
            setVerticalQueryMode(jfetch.getVerticalQueryMode());
        }
    }
}
