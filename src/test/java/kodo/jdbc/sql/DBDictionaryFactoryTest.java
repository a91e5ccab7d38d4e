package kodo.jdbc.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belridex.license.LicenseException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The dictionary the program gets from JDBCConfigurationImpl.getDBDictionaryInstance(), for
 * connections that report a given URL and product name, without a licence key. The connections
 * report no batch support, so the free dictionaries need no licence at all (the capability 192
 * check is skipped); every other dictionary is refused at the capability 2048 check, which comes
 * before the "using-dict" info line, and an outside class at the 1024 check, before connecting.
 */
public class DBDictionaryFactoryTest {

    private final List _events = new ArrayList();
    /**
     * The logger the dictionary's info and warning lines go to.
     */
    private final Logger _log = Logger.getLogger("kodo.jdbc.JDBC");
    private final AppenderSkeleton _appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            // Only the level is kept; the tests check count and level, not text.
            _events.add(event.getLevel());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    };
    private int _opened = 0;

    @Before
    public void setUp() {
        _log.setLevel(Level.INFO);
        // Without additivity, parent appenders see none of these events; tearDown restores it.
        _log.setAdditivity(false);
        _log.addAppender(_appender);
    }

    @After
    public void tearDown() {
        _log.removeAppender(_appender);
        _log.setAdditivity(true);
        // A null level makes the logger inherit its parent's level again.
        _log.setLevel(null);
    }

    /**
     * Connections whose metadata report the URL and product name, and no batch updates.
     */
    private DataSource dataSource(final String url, final String product) {
        // One handler serves the DataSource, Connection and DatabaseMetaData proxies, choosing by
        // method name alone.
        return (DataSource) proxy(DataSource.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("getConnection")) {
                    // Counts connections, so a test can tell whether the dictionary was made
                    // before or after connecting.
                    _opened++;
                    return proxy(Connection.class, this);
                }
                if (m.getName().equals("getMetaData"))
                    return proxy(DatabaseMetaData.class, this);
                if (m.getName().equals("getURL"))
                    return url;
                if (m.getName().equals("getDatabaseProductName"))
                    return product;
                // Every boolean method answers false, including batch support, so the batch check
                // is skipped. Any other method returns null.
                return (m.getReturnType() == boolean.class) ? Boolean.FALSE
                    : null;
            }
        });
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(),
            new Class[]{ type }, handler);
    }

    /**
     * The dictionary's simple class name, or "refused" for a licence refusal.
     */
    private String dictionary(String dict, String url, String product) {
        _events.clear();
        _opened = 0;
        // A new configuration per call, so no dictionary carries over between cases.
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        // log4j, so the dictionary's lines reach the appender above.
        conf.setLog("log4j");
        conf.setDBDictionary(dict);
        conf.setConnectionFactory(dataSource(url, product));
        try {
            // Drops the package, e.g. "kodo.jdbc.sql.HSQLDictionary" gives "HSQLDictionary".
            return conf.getDBDictionaryInstance().getClass().getName().
                substring("kodo.jdbc.sql.".length());
        } catch (LicenseException le) {
            return "refused";
        }
    }

    @Test
    public void testPicksByURLThenProductName() {
        String[][] cases = {
            // url, product name, dictionary
            { "jdbc:hsqldb:mem:x", "", "HSQLDictionary" },
            { "jdbc:mysql://localhost/test", "", "MySQLDictionary" },
            { "jdbc:postgresql:net://localhost/test", "", "PostgresDictionary" },
            { "jdbc:odbc:src", "HSQL Database Engine", "HSQLDictionary" },
            { "jdbc:odbc:src", "MySQL", "MySQLDictionary" },
            { "jdbc:odbc:src", "PostgreSQL", "PostgresDictionary" },
            { "jdbc:odbc:mysqlsrc", "", "MySQLDictionary" },
            // a matching URL prefix wins over the product name
            { "jdbc:mysql://localhost/test", "PostgreSQL", "MySQLDictionary" },
            // the URL/product checks run in order: "sqlserver" before "mysql"
            { "jdbc:odbc:src", "sqlserver mysql", "refused" },
        };
        // No dictionary is named, so the URL and product name decide.
        for (int i = 0; i < cases.length; i++)
            assertEquals(cases[i][0] + " " + cases[i][1], cases[i][2],
                dictionary(null, cases[i][0], cases[i][1]));
        // naming the generic dictionary also lets the database decide
        assertEquals("HSQLDictionary", dictionary("kodo.jdbc.sql.DBDictionary",
            "jdbc:hsqldb:mem:x", ""));

        // The others are refused; no warning means a dictionary was recognized, as opposed
        // to the generic fallback, which warns.
        String[][] licensed = {
            { "jdbc:db2:x", "" }, { "jdbc:interbase://h/x", "" },
            { "jdbc:microsoft:sqlserver://h", "" }, { "jdbc:firebirdsql:h:x", "" },
            { "jdbc:oracle:thin:@h:1521:x", "" }, { "jdbc:pointbase:x", "" },
            { "jdbc:sybase:Tds:h:5000", "" }, { "jdbc:jtds:sqlserver://h", "" },
            { "jdbc:informix-sqli://h:1526/x", "" }, { "jdbc:borland:dslocal:x", "" },
            { "jdbc:empress:x", "" }, { "jdbc:odbc:src", "DB2/NT" },
            { "jdbc:odbc:src", "Oracle" }, { "jdbc:odbc:src", "Adaptive Server Enterprise" },
            { "jdbc:odbc:src", "Informix Dynamic Server" }, { "jdbc:odbc:src", "Visual FoxPro" },
            { "jdbc:odbc:src", "ACCESS" }, { "jdbc:odbc:src", "JDataStore" },
            { "jdbc:odbc:src", "Firebird" }, { "jdbc:odbc:src", "Pointbase" },
        };
        for (int i = 0; i < licensed.length; i++) {
            assertEquals(licensed[i][0], "refused",
                dictionary(null, licensed[i][0], licensed[i][1]));
            assertEquals(licensed[i][0] + " " + licensed[i][1], 0,
                _events.size());
        }
        // An unknown product falls back to the generic dictionary, which warns once and is refused
        // as well.
        assertEquals("refused", dictionary(null, "jdbc:odbc:src", "Unknown"));
        assertEquals(1, _events.size());
        assertEquals(Level.WARN, _events.get(0));
    }

    @Test
    public void testLicensedDictionariesRefused() {
        String[][] free = { { "hsql", "HSQLDictionary" },
            { "mysql", "MySQLDictionary" }, { "postgres", "PostgresDictionary" } };
        for (int i = 0; i < free.length; i++) {
            // a named dictionary is kept, whatever the database reports
            assertEquals(free[i][1], dictionary(free[i][0], "jdbc:oracle:x",
                "Oracle"));
            // The info line is logged, unlike for the refused dictionaries below.
            assertEquals(Level.INFO, _events.get(0));
        }
        String[] licensed = { "access", "db2", "empress", "firebird",
            "foxpro", "informix", "interbase", "jdatastore", "oracle",
            "pointbase", "sqlserver", "sybase" };
        for (int i = 0; i < licensed.length; i++) {
            assertEquals(licensed[i], "refused",
                dictionary(licensed[i], "jdbc:hsqldb:mem:x", ""));
            // connected and built (past the 1024 check), refused before the info line
            assertEquals(licensed[i], 1, _opened);
            assertEquals(licensed[i], 0, _events.size());
        }
        // with a driver that batches, HSQL too needs a licence (capability 192), but only after
        // the info line
        _events.clear();
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.setLog("log4j");
        // A real driver rather than the proxy, so its batch support is reported and _opened is not
        // counted.
        conf.setConnectionDriverName("org.hsqldb.jdbc.JDBCDriver");
        conf.setConnectionURL("jdbc:hsqldb:mem:d11factory");
        try {
            conf.getDBDictionaryInstance();
            fail("no licence refusal");
        } catch (LicenseException le) {
            assertEquals(Level.INFO, _events.get(0));
        }

        // a class outside kodo.* is refused before any connection is opened
        assertEquals("refused", dictionary("com.example.MyDictionary",
            "jdbc:hsqldb:mem:x", ""));
        // _opened was reset by dictionary(), so 0 means no connection at all.
        assertEquals(0, _opened);
    }
}
