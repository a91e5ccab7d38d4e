/*
 * Picks and builds the DBDictionary that describes the database behind a DataSource. The public
 * method checks a license capability for custom dictionary classes, opens a connection, and always
 * closes it again. The private method reads JDBC metadata from the open connection. It resolves
 * the class name in this order: the explicit name, then a URL prefix, then substrings of the URL
 * or product name, then the generic DBDictionary. It then creates the instance reflectively,
 * checks further capabilities, logs the choice, turns off batching when it is unsupported, and
 * finally applies the configured properties and metadata.
 */
package kodo.jdbc.sql;

import com.belridex.conf.Configurations;
import com.belridex.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Factory for DBDictionary instances.
 *
 */
public class DBDictionaryFactory
{
    /**
     * Supplies the localized "warn-generic" and "using-dict" messages logged when a dictionary is
     * chosen.
     */
    private static final Localizer _loc = Localizer.forPackage
        (DBDictionaryFactory.class);
    /**
     * The Oracle dictionary is named only as a string, so like every chosen name it is resolved
     * through Class.forName below; both the prefix and the substring tests assign it.
     */
    private static final String ORACLE_DICT_NAME = 
        "kodo.jdbc.sql.OracleDictionary";

    /**
     * Return the {@link DBDictionary} to use for the database accessed
     * by the given connection factory, or guess the database based on
     * the connection data, if no dicitonary class is specified.
     */
    public static DBDictionary getDBDictionary(JDBCConfiguration conf,
                                               String dictionaryClass, 
                                               String dictionaryProps, 
                                               DataSource ds)
    {
        // Declared outside the try so the finally block can close it; it stays null if the license
        // check or getConnection throws, and then close is skipped.
        Connection conn = null;
        try {
            // A null class name, or one starting with "kodo.", skips capability 1024; any other
            // explicit class must pass it before a connection is opened.
            if (dictionaryClass == null
                    || dictionaryClass.startsWith("kodo.")) {
                // Kodo-supplied dictionaries need no license check here
            } else
                conf.getLicense().assertCapabilities(1024);
            // Opening the connection comes after the license check, so a failed check never
            // touches the data source.
            conn = ds.getConnection();
            return getDBDictionary(conf, dictionaryClass, 
                dictionaryProps, conn);
        } catch (SQLException se) {
            // Any SQLException from getConnection or from the metadata reads becomes a fatal
            // datastore exception, and the finally block still runs.
            throw SQLExceptions.getFatalDataStore(se);
        } finally {
            // A failure while closing is swallowed, so it neither replaces the returned dictionary
            // nor hides an exception already in flight.
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                }
        }
    }

    /**
     * Return the {@link DBDictionary} to use for the database accessed
     * by the given connection, or guess the database based on
     * the connection data, if no dicitonary class is specified.
     */
    private static DBDictionary getDBDictionary(JDBCConfiguration conf, 
                                                String dictionaryClass, 
                                                String dictionaryProps, 
                                                Connection conn)
        throws SQLException
    {
        DatabaseMetaData meta = conn.getMetaData();
        // This wrapper is kept for the info log, the batching decision and, last of all, the
        // dictionary itself.
        DBMetaData dbmeta = new DBMetaData(meta);
        String url = meta.getURL();
        String productName = meta.getDatabaseProductName();
        // An empty string keeps the lower-casing and indexOf calls below from failing on a driver
        // that reports no product name.
        if (productName == null)
            productName = "";

        // if the driver reports no url, fall back to the configured
        // connection url
        if ((url == null || url.length() == 0))
        	url = conf.getConnectionURL();
        
        // The configured URL may be null too; an empty string matches no prefix and no substring,
        // so selection falls through to the product name alone.
        if (url == null)
        	url = "";

        // if the user didn't specify a dictionary type, attempt to specify
        // using the URL in the JDBC connection string;
        // do not replace an incorrectly specified dictionary type
        if (dictionaryClass == null || DBDictionary.class.getName().equals(
            dictionaryClass)) {
            if (url.startsWith("jdbc:db2:"))
                dictionaryClass = DB2Dictionary.class.getName ();
            else if( url.startsWith ("dbc:datadirect:db2:"))
                dictionaryClass = DB2Dictionary.class.getName ();
            else if (url.startsWith("jdbc:hsqldb:"))
                dictionaryClass = HSQLDictionary.class.getName();
            else if (url.startsWith("jdbc:interbase:"))
                dictionaryClass = InterbaseDictionary.class.getName();
            else if (url.startsWith("jdbc:microsoft:sqlserver:"))
                dictionaryClass = SQLServerDictionary.class.getName();
            else if (url.startsWith("jdbc:firebirdsql:"))
                dictionaryClass = FirebirdDictionary.class.getName();
            else if (url.startsWith("jdbc:mysql:"))
                dictionaryClass = MySQLDictionary.class.getName();
            else if (url.startsWith("jdbc:oracle:"))
                dictionaryClass = ORACLE_DICT_NAME;
            else if( url.startsWith ("jdbc:datadirect:oracle:"))
                dictionaryClass = ORACLE_DICT_NAME;
            else if (url.startsWith("jdbc:pointbase:"))
                dictionaryClass = PointbaseDictionary.class.getName();
            else if (url.startsWith("jdbc:postgresql:net:"))
                dictionaryClass = PostgresDictionary.class.getName();
            else if (url.startsWith("jdbc:postgresql:"))
                dictionaryClass = PostgresDictionary.class.getName();
            else if (url.startsWith("jdbc:sybase:Tds:"))
                dictionaryClass = SybaseDictionary.class.getName();
            else if (url.startsWith("jdbc:jtds:sybase:"))
                dictionaryClass = SybaseDictionary.class.getName();
            else if( url.startsWith( "jdbc:datadirect:sybase:" ) )
                dictionaryClass = SybaseDictionary.class.getName();
            else if (url.startsWith("jdbc:weblogic:mssqlserver"))
                dictionaryClass = SQLServerDictionary.class.getName();
            else if (url.startsWith("jdbc:jtds:sqlserver:"))
                dictionaryClass = SQLServerDictionary.class.getName();
            else if( url.startsWith( "jdbc:datadirect:sqlserver:" ) )
                dictionaryClass = SQLServerDictionary.class.getName();
            else if (url.startsWith("jdbc:JSQLConnect:"))
                dictionaryClass = SQLServerDictionary.class.getName();
            else if( url.startsWith("jdbc:informix"))
                dictionaryClass = InformixDictionary.class.getName();
            else if( url.startsWith("jdbc:borland"))
                dictionaryClass = JDataStoreDictionary.class.getName();
            else if( url.startsWith("jdbc:empress"))
                dictionaryClass = EmpressDictionary.class.getName();
            else {
                // try to determine the database platform from the url
                // and product name contents instead of the url prefix
                if (url.toLowerCase().indexOf("db2") != -1
                    || productName.toLowerCase().indexOf("db2") != -1)
                    dictionaryClass = DB2Dictionary.class.getName();
                else if (url.toLowerCase().indexOf("hsql") != -1
                    || productName.toLowerCase().indexOf("hsql") != -1)
                    dictionaryClass = HSQLDictionary.class.getName();
                else if (url.toLowerCase().indexOf("interbase") != -1
                    || productName.toLowerCase().indexOf("interbase") != -1)
                    dictionaryClass = InterbaseDictionary.class.getName();
                else if (url.toLowerCase().indexOf("sqlserver") != -1
                    || productName.toLowerCase().indexOf("sqlserver") != -1)
                    dictionaryClass = SQLServerDictionary.class.getName();
                else if (url.toLowerCase().indexOf("mysql") != -1
                    || productName.toLowerCase().indexOf("mysql") != -1)
                    dictionaryClass = MySQLDictionary.class.getName();
                else if (url.toLowerCase().indexOf("oracle") != -1
                    || productName.toLowerCase().indexOf("oracle") != -1)
                    dictionaryClass = ORACLE_DICT_NAME;
                else if (url.toLowerCase().indexOf("pointbase") != -1
                    || productName.toLowerCase().indexOf("pointbase") != -1)
                    dictionaryClass = PointbaseDictionary.class.getName();
                else if (url.toLowerCase().indexOf("postgres") != -1
                    || productName.toLowerCase().indexOf("postgres") != -1)
                    dictionaryClass = PostgresDictionary.class.getName();
                else if (url.toLowerCase().indexOf ("sybase") != -1
                    || productName.toLowerCase().indexOf ("sybase") != -1)
                    dictionaryClass = SybaseDictionary.class.getName();
                else if ((url.toLowerCase().indexOf ("adaptive server") 
                    != -1
                    || productName.toLowerCase().indexOf("adaptive server") 
                    != -1))
                    dictionaryClass = SybaseDictionary.class.getName();
                else if (url.toLowerCase().indexOf ("informix") != -1
                    || productName.toLowerCase().indexOf ("informix") != -1)
                    dictionaryClass = InformixDictionary.class.getName();
                else if (url.toLowerCase().indexOf("foxpro") != -1
                    || productName.toLowerCase().indexOf("foxpro") != -1)
                    dictionaryClass = FoxProDictionary.class.getName();
                else if (url.toLowerCase().indexOf("access") != -1
                    || productName.toLowerCase().indexOf("access") != -1)
                    dictionaryClass = AccessDictionary.class.getName();
                else if (url.toLowerCase().indexOf("jdatastore") != -1
                    || productName.toLowerCase().indexOf("jdatastore") != -1)
                    dictionaryClass 
                        = JDataStoreDictionary.class.getName();
                else if (url.toLowerCase().indexOf("firebird") != -1
                      || productName.toLowerCase().indexOf("firebird") != -1 )
                    dictionaryClass = FirebirdDictionary.class.getName();
            }
        }
        // Reached when detection found nothing; the generic dictionary is used and a warning is
        // logged below.
        if (dictionaryClass == null)
            dictionaryClass = DBDictionary.class.getName();

        // construct the dict and set its attrs
        DBDictionary dict = null;
        try {
            // Loads through DBDictionary's class loader with initialization; the class needs a
            // public no-argument constructor, and the cast sits inside the try so a wrong type is
            // caught as well.
            dict = (DBDictionary) Class.forName(dictionaryClass, true,
                DBDictionary.class.getClassLoader()).newInstance();
        } catch (Exception e) {
            // Class-not-found, instantiation, access and cast failures all surface as one
            // FatalUserException that keeps the original as its cause.
            throw new FatalUserException(e.toString(), e);
        }

        // This log channel receives both the generic-dictionary warning and the info line naming
        // the chosen class.
        Log log = conf.getLog("kodo.jdbc.JDBC");
        // The warning quotes the URL that matched nothing, so a user can see why no specific
        // dictionary was picked.
        if (dictionaryClass.equals(DBDictionary.class.getName())
            && log.isWarnEnabled())
            log.warn(_loc.get("warn-generic", url));

        // dictionaries other than MySQL, Postgres and HSQL need an
        // additional license capability
        if (!dictionaryClass.equals(MySQLDictionary.class.getName())
            && !dictionaryClass.equals(PostgresDictionary.class.getName())
            && !dictionaryClass.equals(HSQLDictionary.class.getName()))
			conf.getLicense().assertCapabilities(2048);
        // The detail string is built only when info logging is on; it reads " (product version
        // ,driver driverVersion)".
        if (log.isInfoEnabled()) {
            String s = "";
            if (dbmeta != null)
                s = " (" + dbmeta.databaseProductName + " " + 
                dbmeta.databaseProductVersion + " ," + dbmeta.driverName + 
                " " + dbmeta.driverVersion + ")";
            // At trace level the full DBMetaData string form is appended in brackets.
            if (log.isTraceEnabled())
            	s = s + " [" + dbmeta + "]";
            log.info(_loc.get("using-dict", dictionaryClass,s));
        }

        // A batch limit of 0 turns batching off when the driver lacks batch updates or the license
        // lacks capability 192; otherwise the dictionary keeps its own default. This happens
        // before the user properties are applied.
        if (!dbmeta.supportsBatchUpdates 
            || !conf.getLicense().hasCapabilities(192))
            dict.setBatchLimit(0);

        // Applies the configuration and the dictionaryProps string to the new instance.
        Configurations.configureInstance(dict, conf, dictionaryProps);
        // Metadata is attached last, after the user properties have been applied.
        dict.setDBMetaData(dbmeta);
        return dict;
    }
}
