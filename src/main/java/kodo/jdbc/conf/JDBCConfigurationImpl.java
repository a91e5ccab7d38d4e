/*
 * Holds the JDBC runtime's settings as named property values and builds the plugins they name on
 * demand. The constructor creates each value, gives plugin values their aliases and defaults, and
 * loads defaults only after every value exists. Each instance getter builds its object once while
 * holding a lock on the matching plugin value, then caches it. A database-backed mapping or schema
 * factory is handed to the dictionary, which returns the one to keep. The dictionary and anything
 * else needing connections reach the database through getDataSource, which uses the connection
 * factory or falls back to the inner DriverDataSource built from the connection settings.
 */
package kodo.jdbc.conf;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.Configurations;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.StringValue;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kodo.conf.JDOConfigurationImpl;
import kodo.jdbc.meta.DBMappingFactory;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.runtime.UpdateManager;
import kodo.jdbc.schema.DBSchemaFactory;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.DBDictionaryFactory;
import kodo.meta.JDOMetaDataRepository;

/**
 * <p>
 * Default {@link JDBCConfiguration} implementation.
 * </p>
 */
public class JDBCConfigurationImpl
    extends JDOConfigurationImpl
    implements JDBCConfiguration
{
    // possible named object instances
    protected DBDictionary dbdictionary = null;
    /**
     * Built by the first getMappingFactoryInstance call; it may be the dictionary's replacement
     * rather than the object the plugin made.
     */
    protected MappingFactory mappingFactory = null;
    protected SchemaFactory schemaFactory = null;
    protected SequenceFactory sequenceFactory = null;
    protected UpdateManager updateManager = null;
    /**
     * Either the configured connection factory itself or a DriverDataSource; set once, under this
     * object's monitor, by getDataSource.
     */
    protected DataSource dataSource = null;

    // properties
    protected final PluginValue dbdictionaryPlugin;
    /**
     * Each value below comes from an add call in the constructor under its property key; the
     * getters and setters in this class only forward to it.
     */
    protected final PluginValue mappingFactoryPlugin;
    protected final PluginValue schemaFactoryPlugin;
    protected final PluginValue sequenceFactoryPlugin;
    protected final PluginValue updateManagerPlugin;
    protected final BooleanValue foreignKeyConstraints;
    protected final BooleanValue autoIncrementConstraints;
    protected final StringListValue schemas;
    protected final StringValue subclassMapping;
    protected final StringValue versionIndicator;
    protected final StringValue classIndicator;
    /**
     * An int setting whose string form takes the aliases given in the constructor, so the text
     * read-committed is held as Connection.TRANSACTION_READ_COMMITTED.
     */
    protected final IntValue transactionIsolation;

    ////////////////
    // Constructors
    ////////////////

    public JDBCConfigurationImpl ()
    {
        // Loads defaults straight away; the other constructor can skip that and only create the
        // values.
        this (true);
    }

    /**
     * Like the superclass, registers every property value before loading
     * the defaults, and loads them only if asked.
     */
    public JDBCConfigurationImpl (boolean loadDefaults)
    {
        // Defaults loaded here would miss every JDBC key added below, so the superclass is told
        // not to load and the check at the end does it instead.
        super (false);

        // Alias arrays hold pairs: an even index has the short name and the next index the class
        // it stands for.
        dbdictionaryPlugin = addPlugin ("kodo.jdbc.DBDictionary");
        // No default: the dictionary is then chosen from the database.
        String[] aliases = new String[]{
            "access", "kodo.jdbc.sql.AccessDictionary",
            "db2", "kodo.jdbc.sql.DB2Dictionary",
            "empress", "kodo.jdbc.sql.EmpressDictionary",
            "firebird", "kodo.jdbc.sql.FirebirdDictionary",
            "foxpro", "kodo.jdbc.sql.FoxProDictionary",
            "hsql", "kodo.jdbc.sql.HSQLDictionary",
            "informix", "kodo.jdbc.sql.InformixDictionary",
            "interbase", "kodo.jdbc.sql.InterbaseDictionary",
            "jdatastore", "kodo.jdbc.sql.JDataStoreDictionary",
            "mysql", "kodo.jdbc.sql.MySQLDictionary",
            "oracle", "kodo.jdbc.sql.OracleDictionary",
            "pointbase", "kodo.jdbc.sql.PointbaseDictionary",
            "postgres", "kodo.jdbc.sql.PostgresDictionary",
            "sqlserver", "kodo.jdbc.sql.SQLServerDictionary",
            "sybase", "kodo.jdbc.sql.SybaseDictionary",
        };
        dbdictionaryPlugin.setAliases (aliases);

        mappingFactoryPlugin = addPlugin ("kodo.jdbc.MappingFactory");
        aliases = new String[]{
            "file", "kodo.jdbc.meta.FileMappingFactory",
            "metadata", "kodo.jdbc.meta.MetaDataMappingFactory",
            "db", "kodo.jdbc.meta.DBMappingFactory",
        };
        mappingFactoryPlugin.setAliases (aliases);
        // The default is the first alias and the class name is set to that alias's class, so the
        // current value already matches the default when defaults are never loaded.
        mappingFactoryPlugin.setDefault (aliases[0]);
        mappingFactoryPlugin.setClassName (aliases[1]);

        schemaFactoryPlugin = addPlugin ("kodo.jdbc.SchemaFactory");
        // The default reads the tables from the database as mappings ask
        // for them.
        aliases = new String[]{
            "live", "kodo.jdbc.schema.LiveSchemaFactory",
            "db", "kodo.jdbc.schema.DBSchemaFactory",
        };
        schemaFactoryPlugin.setAliases (aliases);
        // Unless configured otherwise this is the live factory, so the dictionary's replacement
        // step in getSchemaFactoryInstance runs only for a configured DBSchemaFactory.
        schemaFactoryPlugin.setDefault (aliases[0]);
        schemaFactoryPlugin.setClassName (aliases[1]);

        // The mappings clone this value by its exact name to build per-class
        // sequence factories.
        sequenceFactoryPlugin = addPlugin ("kodo.jdbc.SequenceFactory");
        aliases = new String[]{
            "simple", "kodo.jdbc.schema.SimpleSequenceFactory",
        };
        sequenceFactoryPlugin.setAliases (aliases);
        sequenceFactoryPlugin.setDefault (aliases[0]);
        sequenceFactoryPlugin.setClassName (aliases[1]);

        updateManagerPlugin = addPlugin ("kodo.jdbc.UpdateManager");
        aliases = new String[]{
            "default", "kodo.jdbc.runtime.UpdateManagerImpl",
        };
        updateManagerPlugin.setAliases (aliases);
        updateManagerPlugin.setDefault (aliases[0]);
        updateManagerPlugin.setClassName (aliases[1]);

        foreignKeyConstraints = addBoolean ("kodo.jdbc.ForeignKeyConstraints");
        autoIncrementConstraints = addBoolean ("kodo.jdbc.AutoIncrementConstraints");
        schemas = addStringList ("kodo.jdbc.Schemas");

        subclassMapping = addString ("kodo.jdbc.SubclassMapping");
        // Both the default and the current string are set, so getSubclassMapping returns flat even
        // if defaults are never loaded.
        subclassMapping.setDefault ("flat");
        subclassMapping.setString ("flat");

        // Given neither a default nor a value, unlike the indicator below.
        versionIndicator = addString ("kodo.jdbc.VersionIndicator");

        classIndicator = addString ("kodo.jdbc.ClassIndicator");
        classIndicator.setDefault ("in-class-name");
        // As with subclassMapping, in-class-name holds with or without loaded defaults.
        classIndicator.setString ("in-class-name");

        transactionIsolation = addInt ("kodo.jdbc.TransactionIsolation");
        // Values are the java.sql.Connection constants; -1 leaves the
        // driver's default.
        aliases = new String[]{
            "default", String.valueOf (-1),
            "none", String.valueOf (Connection.TRANSACTION_NONE),
            "read-uncommitted", String.valueOf (Connection.TRANSACTION_READ_UNCOMMITTED),
            "read-committed", String.valueOf (Connection.TRANSACTION_READ_COMMITTED),
            "repeatable-read", String.valueOf (Connection.TRANSACTION_REPEATABLE_READ),
            "serializable", String.valueOf (Connection.TRANSACTION_SERIALIZABLE),
        };
        transactionIsolation.setAliases (aliases);
        // The default names the alias while set(-1) writes the int that alias stands for, so
        // getTransactionIsolationConstant returns -1 before any load.
        transactionIsolation.setDefault (aliases[0]);
        transactionIsolation.set (-1);

        // Only at this point does every value exist, so one load fills the superclass and JDBC
        // properties together.
        if (loadDefaults)
            loadDefaults ();
    }

    /**
     * The JDBC runtime needs mappings, so the repository is a
     * {@link MappingRepository}.
     */
    public synchronized JDOMetaDataRepository getMetaDataRepository ()
    {
        // The inherited repository field is filled once under this object's monitor, so every
        // caller gets the same MappingRepository.
        if (metaRepos == null)
            metaRepos = new MappingRepository (this);
        return metaRepos;
    }

    ///////////////
    // DBDictionary
    ///////////////

    public void setDBDictionary (String dict)
    {
        // assertNotFrozen runs before the value changes; every setter in this class follows the
        // same order.
        assertNotFrozen ();
        dbdictionaryPlugin.setString (dict);
    }

    public String getDBDictionary ()
    {
        return dbdictionaryPlugin.getString ();
    }

    /**
     * Created once through {@link DBDictionaryFactory}, which connects to
     * the database to pick or check the dictionary.
     */
    public DBDictionary getDBDictionaryInstance ()
    {
        // The plugin value is the lock, so threads racing here build one dictionary; getDataSource
        // is reached only while none exists yet.
        synchronized (dbdictionaryPlugin)
        {
            // When the DBDictionary property is unset the class name passed on carries no choice
            // and the factory picks a dictionary from the database.
            if (dbdictionary == null)
                dbdictionary = DBDictionaryFactory.getDBDictionary (this,
                    dbdictionaryPlugin.getClassName (),
                    dbdictionaryPlugin.getProperties (), getDataSource ());
        }
        return dbdictionary;
    }

    /////////////////
    // MappingFactory
    /////////////////

    public void setMappingFactory (String factory)
    {
        assertNotFrozen ();
        mappingFactoryPlugin.setString (factory);
    }

    public String getMappingFactory ()
    {
        return mappingFactoryPlugin.getString ();
    }

    public MappingFactory getMappingFactoryInstance ()
    {
        synchronized (mappingFactoryPlugin)
        {
            // Only the first call builds the factory; for a DBMappingFactory it also builds the
            // dictionary, so this call may reach the database.
            if (mappingFactory == null)
            {
                mappingFactory = (MappingFactory) mappingFactoryPlugin.
                    instantiate (MappingFactory.class, this);
                // a database may store mappings its own way
                if (mappingFactory instanceof DBMappingFactory)
                    mappingFactory = getDBDictionaryInstance ().
                        replaceMappingFactory (mappingFactory);
            }
        }
        return mappingFactory;
    }

    /////////////////
    // SchemaFactory
    /////////////////

    public void setSchemaFactory (String factory)
    {
        assertNotFrozen ();
        schemaFactoryPlugin.setString (factory);
    }

    public String getSchemaFactory ()
    {
        return schemaFactoryPlugin.getString ();
    }

    public SchemaFactory getSchemaFactoryInstance ()
    {
        synchronized (schemaFactoryPlugin)
        {
            if (schemaFactory == null)
            {
                schemaFactory = (SchemaFactory) schemaFactoryPlugin.
                    instantiate (SchemaFactory.class, this);
                // Same step as for mapping factories: a database-backed schema factory is offered
                // to the dictionary, which returns the one to keep.
                if (schemaFactory instanceof DBSchemaFactory)
                    schemaFactory = getDBDictionaryInstance ().
                        replaceSchemaFactory (schemaFactory);
            }
        }
        return schemaFactory;
    }

    ///////////////////
    // SequenceFactory
    ///////////////////

    public void setSequenceFactory (String factory)
    {
        assertNotFrozen ();
        sequenceFactoryPlugin.setString (factory);
    }

    public String getSequenceFactory ()
    {
        return sequenceFactoryPlugin.getString ();
    }

    public SequenceFactory getSequenceFactoryInstance ()
    {
        synchronized (sequenceFactoryPlugin)
        {
            // No dictionary step here: the sequence factory is kept exactly as the plugin made it.
            if (sequenceFactory == null)
                sequenceFactory = (SequenceFactory) sequenceFactoryPlugin.
                    instantiate (SequenceFactory.class, this);
        }
        return sequenceFactory;
    }

    /////////////////
    // UpdateManager
    /////////////////

    public void setUpdateManager (String mgr)
    {
        assertNotFrozen ();
        updateManagerPlugin.setString (mgr);
    }

    public String getUpdateManager ()
    {
        return updateManagerPlugin.getString ();
    }

    public UpdateManager getUpdateManagerInstance ()
    {
        synchronized (updateManagerPlugin)
        {
            if (updateManager == null)
                updateManager = (UpdateManager) updateManagerPlugin.
                    instantiate (UpdateManager.class, this);
        }
        return updateManager;
    }

    //////////////
    // DataSource
    //////////////

    /**
     * Uses the connection factory when it is a DataSource; otherwise a
     * DataSource over the configured driver and URL. Made once.
     */
    public synchronized DataSource getDataSource ()
    {
        // The connection factory is looked at only on the first call; once a DataSource exists it
        // is returned even if the connection factory later differs.
        if (dataSource == null)
        {
            Object factory = getConnectionFactory ();
            // A DataSource from the container is used as is; a null or non-DataSource factory
            // fails this test, so a driver-based one is made.
            if (factory instanceof DataSource)
                dataSource = (DataSource) factory;
            else
                dataSource = new DriverDataSource ();
        }
        return dataSource;
    }

    ////////////////////////
    // Constraint ordering
    ////////////////////////

    public void setForeignKeyConstraints (boolean fks)
    {
        assertNotFrozen ();
        foreignKeyConstraints.set (fks);
    }

    public boolean getForeignKeyConstraints ()
    {
        return foreignKeyConstraints.get ();
    }

    public void setAutoIncrementConstraints (boolean autoInc)
    {
        assertNotFrozen ();
        autoIncrementConstraints.set (autoInc);
    }

    public boolean getAutoIncrementConstraints ()
    {
        return autoIncrementConstraints.get ();
    }

    //////////
    // Schemas
    //////////

    public void setSchemas (String schemas)
    {
        assertNotFrozen ();
        this.schemas.setString (schemas);
    }

    public String getSchemas ()
    {
        return schemas.getString ();
    }

    public String[] getSchemasList ()
    {
        // getSchemas returns the raw comma-separated text and this the same setting split into
        // entries, e.g. A,B becomes {"A", "B"}.
        return schemas.get ();
    }

    //////////////////////
    // Mapping defaults
    //////////////////////

    public void setSubclassMapping (String mapping)
    {
        assertNotFrozen ();
        subclassMapping.setString (mapping);
    }

    public String getSubclassMapping ()
    {
        return subclassMapping.getString ();
    }

    public void setVersionIndicator (String ind)
    {
        assertNotFrozen ();
        versionIndicator.setString (ind);
    }

    public String getVersionIndicator ()
    {
        return versionIndicator.getString ();
    }

    public void setClassIndicator (String ind)
    {
        assertNotFrozen ();
        classIndicator.setString (ind);
    }

    public String getClassIndicator ()
    {
        return classIndicator.getString ();
    }

    ////////////////////////
    // TransactionIsolation
    ////////////////////////

    public void setTransactionIsolation (String level)
    {
        assertNotFrozen ();
        transactionIsolation.setString (level);
    }

    public String getTransactionIsolation ()
    {
        return transactionIsolation.getString ();
    }

    public int getTransactionIsolationConstant ()
    {
        // Reads the int behind the alias; e.g. after setTransactionIsolation("serializable") this
        // returns Connection.TRANSACTION_SERIALIZABLE, and default gives -1.
        return transactionIsolation.get ();
    }

    /**
     * DataSource over the configured JDBC driver, URL, user, password and
     * connection properties. A named driver is instantiated and asked
     * directly; otherwise the DriverManager chooses.
     */
    private class DriverDataSource
        implements DataSource
    {
        private PrintWriter _out = null;
        private int _timeout = 0;

        public Connection getConnection ()
            throws SQLException
        {
            // Uses the configured user name and password; either may be null and is then left out
            // of the connection properties.
            return getConnection (getConnectionUserName (),
                getConnectionPassword ());
        }

        public Connection getConnection (String user, String pass)
            throws SQLException
        {
            // A new Properties object each call, so one call's user and password never carry into
            // another.
            Properties props = new Properties ();
            // The parsed connection properties go in first so that non-null user and password
            // arguments overwrite any user or password entry they contain.
            if (getConnectionProperties () != null)
                props.putAll (Configurations.parseProperties
                    (getConnectionProperties ()));
            if (user != null)
                props.setProperty ("user", user);
            if (pass != null)
                props.setProperty ("password", pass);

            String driverName = getConnectionDriverName ();
            // A null or empty driver name leaves the choice of driver to DriverManager, which
            // picks by URL.
            if (driverName == null || driverName.length () == 0)
                return DriverManager.getConnection (getConnectionURL (), props);

            Driver driver;
            try
            {
                // A new driver is built on every call, with its class loaded through the
                // configuration's class resolver.
                driver = (Driver) Class.forName (driverName, true,
                    getClassResolverInstance ().getClassLoader
                    (JDBCConfigurationImpl.class, null)).newInstance ();
            }
            catch (Exception e)
            {
                // Any failure to load, build or cast the driver, such as a missing class or one
                // that is not a Driver, surfaces as the configuration's runtime exception, not an
                // SQLException.
                throw (RuntimeException) getConfigurationException
                    (e.toString (), e);
            }
            Connection conn = driver.connect (getConnectionURL (), props);
            // A driver answers null for a URL it does not accept.
            if (conn == null)
                throw new SQLException (getConnectionURL ());
            // Only a non-null connection gets here; a refused URL has already thrown with the URL
            // as message.
            return conn;
        }

        public PrintWriter getLogWriter ()
        {
            return _out;
        }

        public void setLogWriter (PrintWriter out)
        {
            _out = out;
        }

        public int getLoginTimeout ()
        {
            return _timeout;
        }

        public void setLoginTimeout (int seconds)
        {
            _timeout = seconds;
        }

        public Logger getParentLogger ()
            throws SQLFeatureNotSupportedException
        {
            // Throws on every call, since this data source exposes no logger.
            throw new SQLFeatureNotSupportedException ();
        }

        public Object unwrap (Class iface)
            throws SQLException
        {
            // Unwraps only to a type this object already is, such as DataSource; any other type
            // fails with that type's name as message.
            if (iface.isInstance (this))
                return this;
            throw new SQLException (iface.getName ());
        }

        public boolean isWrapperFor (Class iface)
        {
            // Same test as unwrap, so a true result means unwrap with that type returns this
            // object.
            return iface.isInstance (this);
        }
    }
}
