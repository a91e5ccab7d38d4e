package kodo.runtime;

import com.belridex.conf.Configurations;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.runtime.JDBCFetchConfigurationImpl;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.DBMetaData;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.jdbc.sql.MySQLDictionary;
import kodo.jdbc.sql.PostgresDictionary;

/**
 * Test helper: starts persistence managers behind the licence check.
 * The factory and its managers are made exactly as
 * {@link PersistenceManagerFactoryImpl#getPersistenceManager} makes them,
 * but two things the licence would decide are built as an unlicensed
 * installation has them: the fetch configuration binds its manager with
 * both capability flags false, and the dictionary is built as
 * <code>DBDictionaryFactory</code> builds it without capabilities (batching
 * off). Nothing reads a licence.
 */
public class TestPMs {

    /**
     * Connection properties for <code>db</code>: "hsqldb" (an in-memory
     * database named <code>name</code>), "postgresql" or "mariadb" (the
     * local test databases).
     */
    public static Properties props(String db, String name) {
        // Any db other than "postgresql" or "mariadb", null included, falls through to the
        // in-memory HSQLDB branch. Only that branch uses name.
        Properties props = new Properties();
        if ("postgresql".equals(db)) {
            props.setProperty("javax.jdo.option.ConnectionDriverName",
                "org.postgresql.Driver");
            props.setProperty("javax.jdo.option.ConnectionURL",
                "jdbc:postgresql://127.0.0.1:5432/test");
            props.setProperty("javax.jdo.option.ConnectionUserName",
                "postgres");
        } else if ("mariadb".equals(db)) {
            props.setProperty("javax.jdo.option.ConnectionDriverName",
                "org.mariadb.jdbc.Driver");
            props.setProperty("javax.jdo.option.ConnectionURL",
                "jdbc:mariadb://127.0.0.1:3306/test");
            props.setProperty("javax.jdo.option.ConnectionUserName", "root");
            // Naming the dictionary class here sends getDBDictionaryInstance down its class-name
            // branch instead of the URL-prefix match.
            props.setProperty("kodo.jdbc.DBDictionary",
                MySQLDictionary.class.getName());
        } else {
            props.setProperty("javax.jdo.option.ConnectionDriverName",
                "org.hsqldb.jdbc.JDBCDriver");
            // HSQLDB in-memory databases are found by name, so within one JVM the same name
            // reaches the same database and a new name gives an empty one.
            props.setProperty("javax.jdo.option.ConnectionURL",
                "jdbc:hsqldb:mem:" + name);
            props.setProperty("javax.jdo.option.ConnectionUserName", "SA");
        }
        return props;
    }

    /**
     * Return a factory over the given properties; not pooled.
     */
    public static JDBCPersistenceManagerFactory newFactory(Properties props) {
        JDBCConfigurationImpl conf = new UnlicensedConfiguration();
        conf.fromProperties(props);
        // Every fetch configuration this factory makes is the unlicensed kind, so no manager gets
        // one with its capability flags set.
        return new JDBCPersistenceManagerFactory(conf) {
            protected FetchConfigurationImpl newFetchConfiguration() {
                return new UnlicensedFetchConfiguration();
            }
        };
    }

    /**
     * Return a new manager of the given factory.
     */
    public static PersistenceManagerImpl newPM
        (JDBCPersistenceManagerFactory pmf) {
        // The cast holds only while the factory hands out PersistenceManagerImpl instances.
        return (PersistenceManagerImpl) pmf.getPersistenceManager();
    }

    /**
     * Make the given object persistent in a transaction of a new manager of
     * the given factory; close the manager and return the object's id.
     */
    public static Object persist(JDBCPersistenceManagerFactory pmf,
        Object pc) {
        PersistenceManagerImpl pm = newPM(pmf);
        pm.currentTransaction().begin();
        pm.makePersistent(pc);
        pm.currentTransaction().commit();
        // The id is read after commit and before close, while the manager is still open.
        Object oid = pm.getObjectId(pc);
        pm.close();
        return oid;
    }

    /**
     * Run the given SQL statements on a plain connection of the
     * properties' database; failures are ignored when <code>quiet</code>.
     */
    public static void sql(Properties props, boolean quiet, String[] sql)
        throws SQLException {
        Connection conn = connect(props);
        try {
            Statement stmnt = conn.createStatement();
            // When quiet, a failing statement is skipped and the rest still run. Otherwise the
            // first failure ends the loop and later statements never run. In both cases the
            // finally closes the connection.
            for (int i = 0; i < sql.length; i++) {
                try {
                    stmnt.executeUpdate(sql[i]);
                } catch (SQLException se) {
                    if (!quiet)
                        throw se;
                }
            }
        } finally {
            conn.close();
        }
    }

    /**
     * Return a plain JDBC connection to the properties' database.
     */
    public static Connection connect(Properties props)
        throws SQLException {
        String user = props.getProperty("javax.jdo.option.ConnectionUserName");
        // The password is always the empty string. No password property is read.
        return DriverManager.getConnection(props.getProperty
            ("javax.jdo.option.ConnectionURL"), user, "");
    }

    /**
     * A fetch configuration bound to its manager as an unlicensed one:
     * eager fetch modes and custom fetch groups stay refused.
     */
    public static class UnlicensedFetchConfiguration
        extends JDBCFetchConfigurationImpl {

        /**
         * This class keeps its own manager field. The superclass's manager field stays unset, so
         * its capability checks never see a manager.
         */
        private KodoPersistenceManager _pm = null;

        public KodoPersistenceManager getPersistenceManager() {
            return _pm;
        }

        public void setPersistenceManager(KodoPersistenceManager pm) {
            _pm = pm;
        }

        /**
         * Copies made through newInstance come back as this subclass, so a copied configuration
         * stays unlicensed.
         */
        protected FetchConfigurationImpl newInstance() {
            return new UnlicensedFetchConfiguration();
        }

        // the lock levels, kept as FetchConfigurationImpl keeps them (its
        // own manager field stays unset here): ignored without a manager,
        // nonzero only in an active transaction
        private int _readLockLevel = 0;
        private int _writeLockLevel = 0;

        public int getReadLockLevel() {
            return _readLockLevel;
        }

        public void setReadLockLevel(int level) {
            // Without a bound manager the call is dropped and the level keeps its old value, 0
            // unless set earlier while bound.
            if (_pm == null)
                return;
            // Level 0 is accepted at any time. A nonzero level needs an active transaction,
            // checked before the field changes, so a refused call leaves the old level in place.
            if (level != 0)
                ((KodoPersistenceManagerSPI) _pm).assertActiveTransaction();
            _readLockLevel = level;
        }

        public int getWriteLockLevel() {
            return _writeLockLevel;
        }

        public void setWriteLockLevel(int level) {
            // Same rules as setReadLockLevel.
            if (_pm == null)
                return;
            if (level != 0)
                ((KodoPersistenceManagerSPI) _pm).assertActiveTransaction();
            _writeLockLevel = level;
        }
    }

    /**
     * A configuration whose dictionary is made as DBDictionaryFactory
     * makes it for HSQLDB, PostgreSQL and MySQL without capabilities.
     */
    public static class UnlicensedConfiguration
        extends JDBCConfigurationImpl {

        /**
         * Built once and cached in dbdictionary. Synchronized so that concurrent first calls
         * cannot build two dictionaries.
         */
        public synchronized DBDictionary getDBDictionaryInstance() {
            if (dbdictionary != null)
                return dbdictionary;
            // Any URL not starting with the HSQLDB or PostgreSQL prefix gets MySQLDictionary.
            String url = getConnectionURL();
            DBDictionary dict;
            // A configured dictionary class wins over the URL. A failure to load or instantiate it
            // becomes an IllegalStateException carrying only the message text.
            if (dbdictionaryPlugin.getClassName() != null) {
                try {
                    dict = (DBDictionary) Class.forName
                        (dbdictionaryPlugin.getClassName()).newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
            } else if (url.startsWith("jdbc:hsqldb:"))
                dict = new HSQLDictionary();
            else if (url.startsWith("jdbc:postgresql:"))
                dict = new PostgresDictionary();
            else
                dict = new MySQLDictionary();
            // Batching is off, as in an unlicensed installation. The limit is set before the
            // plugin properties are applied.
            dict.setBatchLimit(0);
            Configurations.configureInstance(dict, this,
                dbdictionaryPlugin.getProperties());
            try {
                // The dictionary needs the database metadata, so one connection is opened just for
                // that and closed in finally.
                Connection conn = getDataSource().getConnection();
                try {
                    dict.setDBMetaData(new DBMetaData(conn.getMetaData()));
                } finally {
                    conn.close();
                }
            } catch (SQLException se) {
                throw new IllegalStateException(se.toString());
            }
            // Cached only after the metadata is read. A failure leaves dbdictionary null, so the
            // next call builds the dictionary again.
            dbdictionary = dict;
            return dict;
        }
    }
}
