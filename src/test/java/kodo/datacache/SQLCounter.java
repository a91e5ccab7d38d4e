/*
 * JDBC Driver that opens its connections through the HSQLDB driver, or through the PostgreSQL
 * driver when the URL has the PostgreSQL prefix. It wraps each connection in a dynamic proxy. The
 * proxy appends the first argument of any method whose name starts with "prepare" to the static
 * SQL list, then forwards the call. URL checks and property info ask only the HSQLDB driver.
 */
package kodo.datacache;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Test JDBC driver (kodo.ConnectionDriverName) over HSQLDB, or PostgreSQL
 * for its URLs, that records the SQL of every statement its connections
 * prepare.
 */
public class SQLCounter
    implements Driver {

    /**
     * The SQL prepared so far; tests clear it.
     */
    public static final List SQL = new ArrayList();

    /**
     * Both drivers are created with this object, so both must be on the classpath.
     */
    private final Driver _driver = new org.hsqldb.jdbc.JDBCDriver();
    private final Driver _pgDriver = new org.postgresql.Driver();

    public Connection connect(String url, Properties props)
        throws SQLException {
        // Any URL without the PostgreSQL prefix goes to HSQLDB.
        final Connection conn = (url.startsWith("jdbc:postgresql:")
            ? _pgDriver : _driver).connect(url, props);
        // A null from the real driver means it does not handle the URL; it is passed on rather
        // than wrapped.
        if (conn == null)
            return null;
        return (Connection) Proxy.newProxyInstance(getClass().
            getClassLoader(), new Class[]{ Connection.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args)
                    throws Throwable {
                    // prepareStatement and prepareCall match the prefix, with the SQL text as
                    // their first argument; it is recorded before the call, so a failing prepare
                    // still counts.
                    if (m.getName().startsWith("prepare"))
                        synchronized (SQL) {
                            SQL.add(args[0]);
                        }
                    try {
                        // Every method, recorded or not, runs on the real connection.
                        return m.invoke(conn, args);
                    } catch (InvocationTargetException ite) {
                        // Rethrows the real connection's own exception, such as an SQLException,
                        // instead of the reflection wrapper.
                        throw ite.getTargetException();
                    }
                }
            });
    }

    public boolean acceptsURL(String url) throws SQLException {
        return _driver.acceptsURL(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
        throws SQLException {
        return _driver.getPropertyInfo(url, info);
    }

    /**
     * Fixed version 1.0, reported as not JDBC compliant.
     */
    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * No parent logger; Driver allows this exception.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
