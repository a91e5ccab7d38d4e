package kodo.jdbc.conf;

import javax.sql.DataSource;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.runtime.UpdateManager;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;

/**
 * <p>
 * Configuration of the JDBC runtime.
 * </p>
 */
public interface JDBCConfiguration
    extends JDOConfiguration
{
    /**
     * The DBDictionary plugin: an alias such as <code>hsql</code> or a
     * class name, with optional properties. Unset, the dictionary is chosen
     * from the database.
     */
    public String getDBDictionary ();

    /**
     * The DBDictionary plugin.
     */
    public void setDBDictionary (String dict);

    /**
     * The dictionary for the configured database; created on first use.
     */
    public DBDictionary getDBDictionaryInstance ();

    /**
     * The MappingFactory plugin: <code>file</code>, <code>metadata</code>,
     * <code>db</code> or a class name.
     */
    public String getMappingFactory ();

    /**
     * The MappingFactory plugin.
     */
    public void setMappingFactory (String factory);

    /**
     * The mapping factory; created on first use.
     */
    public MappingFactory getMappingFactoryInstance ();

    /**
     * The SchemaFactory plugin: <code>db</code> or a class name.
     */
    public String getSchemaFactory ();

    /**
     * The SchemaFactory plugin.
     */
    public void setSchemaFactory (String factory);

    /**
     * The schema factory; created on first use.
     */
    public SchemaFactory getSchemaFactoryInstance ();

    /**
     * The SequenceFactory plugin: <code>simple</code> or a class name.
     */
    public String getSequenceFactory ();

    /**
     * The SequenceFactory plugin.
     */
    public void setSequenceFactory (String factory);

    /**
     * The default sequence factory; created on first use.
     */
    public SequenceFactory getSequenceFactoryInstance ();

    /**
     * The UpdateManager plugin.
     */
    public String getUpdateManager ();

    /**
     * The UpdateManager plugin.
     */
    public void setUpdateManager (String mgr);

    /**
     * The update manager; created on first use.
     */
    public UpdateManager getUpdateManagerInstance ();

    /**
     * The connection factory if it is a DataSource, else a DataSource
     * over the configured driver, URL, user and password.
     */
    public DataSource getDataSource ();

    /**
     * Whether to order SQL statements to meet foreign key constraints.
     */
    public boolean getForeignKeyConstraints ();

    /**
     * Whether to order SQL statements to meet foreign key constraints.
     */
    public void setForeignKeyConstraints (boolean fks);

    /**
     * Whether to order inserts so that auto-increment values are known
     * before rows that refer to them.
     */
    public boolean getAutoIncrementConstraints ();

    /**
     * Whether to order inserts for auto-increment values.
     */
    public void setAutoIncrementConstraints (boolean autoInc);

    /**
     * Comma-separated list of the schemas (or tables) to use.
     */
    public String getSchemas ();

    /**
     * Comma-separated list of the schemas (or tables) to use.
     */
    public void setSchemas (String schemas);

    /**
     * The schemas (or tables) to use; an empty array if none.
     */
    public String[] getSchemasList ();

    /**
     * Default mapping of new subclasses: <code>flat</code>,
     * <code>vertical</code>, <code>horizontal</code>, <code>base</code>,
     * <code>none</code> or a class name.
     */
    public String getSubclassMapping ();

    /**
     * Default mapping of new subclasses.
     */
    public void setSubclassMapping (String mapping);

    /**
     * Default version indicator of new mappings; unset means none.
     */
    public String getVersionIndicator ();

    /**
     * Default version indicator of new mappings.
     */
    public void setVersionIndicator (String ind);

    /**
     * Default class indicator of new mappings, e.g.
     * <code>in-class-name</code>; unset means none.
     */
    public String getClassIndicator ();

    /**
     * Default class indicator of new mappings.
     */
    public void setClassIndicator (String ind);

    /**
     * Transaction isolation: <code>default</code>, <code>none</code>,
     * <code>read-uncommitted</code>, <code>read-committed</code>,
     * <code>repeatable-read</code> or <code>serializable</code>.
     */
    public String getTransactionIsolation ();

    /**
     * Transaction isolation.
     */
    public void setTransactionIsolation (String level);

    /**
     * The transaction isolation as a <code>java.sql.Connection</code>
     * constant, or -1 for the driver's default.
     */
    public int getTransactionIsolationConstant ();
}
