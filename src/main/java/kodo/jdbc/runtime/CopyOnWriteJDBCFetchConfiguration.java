/*
 * Wraps a JDBC fetch configuration so that getters read the current delegate directly, while every
 * setter first calls copyDelegate(true) and only then writes through the delegate. Getters and
 * setters share that one delegate reference, reached through getJDBCDelegate.
 */
package kodo.jdbc.runtime;

import kodo.runtime.CopyOnWriteFetchConfiguration;

/**
 * Copy-on-write version of {@link JDBCFetchConfiguration}.
 *
 */
class CopyOnWriteJDBCFetchConfiguration
    extends CopyOnWriteFetchConfiguration
    implements JDBCFetchConfiguration
{

    protected CopyOnWriteJDBCFetchConfiguration(
        JDBCFetchConfigurationImpl delegate) {
        super(delegate);
    }

    public int getResultSetType() {
        return getJDBCDelegate().getResultSetType();
    }

    public void setResultSetType(int type) {
        // The copy step must come before the write; in the other order, the new value would land
        // on the delegate held before the copy.
        copyDelegate(true);
        getJDBCDelegate().setResultSetType(type);
    }

    public int getFetchDirection() {
        return getJDBCDelegate().getFetchDirection();
    }

    public void setFetchDirection(int direction) {
        copyDelegate(true);
        getJDBCDelegate().setFetchDirection(direction);
    }

    public int getLRSSize() {
        return getJDBCDelegate().getLRSSize();
    }

    public void setLRSSize(int size) {
        copyDelegate(true);
        getJDBCDelegate().setLRSSize(size);
    }

    public int getVerticalQueryMode() {
        return getJDBCDelegate().getVerticalQueryMode();
    }

    public void setVerticalQueryMode(int mode) {
        copyDelegate(true);
        getJDBCDelegate().setVerticalQueryMode(mode);
    }

    public int getJoinSyntax() {
        return getJDBCDelegate().getJoinSyntax();
    }

    public void setJoinSyntax(int syntax) {
        copyDelegate(true);
        getJDBCDelegate().setJoinSyntax(syntax);
    }

    private JDBCFetchConfiguration getJDBCDelegate() {
        // Casts whatever delegate the superclass holds at the moment, so any copied delegate must
        // also implement JDBCFetchConfiguration or this throws ClassCastException.
        return (JDBCFetchConfiguration) getDelegate();
    }
}
