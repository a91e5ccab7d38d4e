/*
 * Both operations are driven by class names: main loads the configuration and classes, and refresh
 * and drop each build a fresh MappingRepository, so no mappings cached by an earlier call are
 * reused. Refresh first maps every class, then turns the repository's schema group into DDL
 * strings, runs them, and only then stores the schema and mappings. Drop gathers the distinct
 * class tables, drops the stored mappings, and then runs DROP TABLE statements. Every statement
 * goes through execute, which runs a whole list on one connection.
 */
package kodo.jdbc.meta;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.DBSchemaFactory;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.LiveSchemaFactory;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.meta.ClassMetaData;

/**
 * Maps persistent classes: <code>refresh</code> gives each class without a
 * mapping a new one (through {@link DynamicMappingProvider}), creates the
 * tables, indexes and foreign keys it needs and stores the mappings with the
 * configured mapping factory; <code>drop</code> drops the stored mappings and
 * the class tables, reverting the mappings if the tables can't be dropped.
 * With the db schema factory both keep the stored schema up to date.
 */
public class MappingTool {

    private final JDBCConfiguration _conf;

    public MappingTool(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * Map the given classes, create their schema and store their mappings.
     */
    public ClassMapping[] refresh(Class[] classes)
        throws SQLException {
        // The dynamic provider is set before any getMapping call, so every class is mapped by it.
        MappingRepository repos = new MappingRepository(_conf);
        repos.setMappingProvider(new DynamicMappingProvider());
        ClassMapping[] mappings = new ClassMapping[classes.length];
        for (int i = 0; i < classes.length; i++)
            mappings[i] = repos.getMapping(classes[i], null, true);

        // The DDL runs before anything is stored, so an SQLException from createSchema leaves the
        // stored schema and the mapping factory untouched.
        createSchema(repos.getSchemaGroup());
        if (_conf.getSchemaFactoryInstance() instanceof DBSchemaFactory)
            ((DBSchemaFactory) _conf.getSchemaFactoryInstance()).
                storeSchema(repos.getSchemaGroup());
        // The infos are written into the repository's own info repository and then handed to the
        // factory together with the repository.
        MappingInfoRepository infos = repos.getMappingInfoRepository();
        for (int i = 0; i < mappings.length; i++)
            infos.addMappingInfo(mappings[i]);
        _conf.getMappingFactoryInstance().storeMappings(infos, repos);
        return mappings;
    }

    /**
     * Drop the stored mappings of the given classes and their tables; if a
     * table can't be dropped, the mappings are reverted.
     */
    public void drop(Class[] classes)
        throws SQLException {
        MappingRepository repos = new MappingRepository(_conf);
        ClassMetaData[] metas = new ClassMetaData[classes.length];
        List tables = new ArrayList();
        for (int i = 0; i < classes.length; i++) {
            ClassMapping mapping = repos.getMapping(classes[i], null, true);
            metas[i] = mapping.getMetaData();
            // Each table goes to the front of the list, so the tables are dropped in reverse class
            // order; for classes A then B with tables TA and TB, TB is dropped first. A table
            // shared by two classes is listed once.
            if (mapping.getTable() != null
                && !tables.contains(mapping.getTable()))
                tables.add(0, mapping.getTable());
        }

        MappingFactory factory = _conf.getMappingFactoryInstance();
        // The mappings are dropped before any table, so a false result stops the call before any
        // DROP TABLE runs.
        if (!factory.dropMappings(metas))
            throw new SQLException("drop-mappings-failed");
        DBDictionary dict = _conf.getDBDictionaryInstance();
        List sql = new ArrayList();
        for (int i = 0; i < tables.size(); i++)
            sql.add("DROP TABLE " + dict.getFullName((Table) tables.get(i)));
        try {
            execute(sql);
        } catch (SQLException se) {
            // The original SQLException is rethrown after the mappings are reverted.
            factory.revertMappings(metas);
            throw se;
        }
        // Dropped tables are removed from the in-memory group before it is stored, so the stored
        // schema no longer lists them.
        if (_conf.getSchemaFactoryInstance() instanceof DBSchemaFactory) {
            for (int i = 0; i < tables.size(); i++)
                ((Table) tables.get(i)).getSchema().removeTable
                    ((Table) tables.get(i));
            ((DBSchemaFactory) _conf.getSchemaFactoryInstance()).
                storeSchema(repos.getSchemaGroup());
        }
    }

    /**
     * Create the tables of the group the database doesn't have, with their
     * indexes and their foreign keys that are not only logical.
     */
    private void createSchema(SchemaGroup group)
        throws SQLException {
        LiveSchemaFactory live = new LiveSchemaFactory();
        live.setConfiguration(_conf);
        // The live schema is read only to find tables that already exist, matched by full name,
        // and skip them.
        SchemaGroup db = live.readSchema();
        DBDictionary dict = _conf.getDBDictionaryInstance();

        List tables = new ArrayList();
        List sql = new ArrayList();
        Schema[] schemas = group.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                if (db.findTable(dict.getFullName(tabs[j])) != null)
                    continue;
                tables.add(tabs[j]);
                String[] create = dict.getCreateTableSQL(tabs[j]);
                for (int k = 0; k < create.length; k++)
                    sql.add(create[k]);
                // Indexes are built only for newly created tables, after their CREATE TABLE
                // statements.
                Index[] idxs = tabs[j].getIndexes();
                for (int k = 0; k < idxs.length; k++)
                    sql.add((idxs[k].isUnique() ? "CREATE UNIQUE INDEX "
                        : "CREATE INDEX ") + idxs[k].getName() + " ON "
                        + dict.getFullName(tabs[j]) + " ("
                        + names(idxs[k].getColumns()) + ")");
            }
        }

        // Foreign keys are added in a second pass, after every CREATE TABLE, so a key can
        // reference a table created later in the list.
        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);
            ForeignKey[] fks = table.getForeignKeys();
            for (int j = 0; j < fks.length; j++) {
                // Keys with no delete action are logical only, and keys without columns or without
                // a target table have nothing to reference, so none of these get a constraint.
                if (fks[j].getDeleteAction() == ForeignKey.ACTION_NONE
                    || fks[j].getColumns().length == 0
                    || fks[j].getPrimaryKeyTable() == null)
                    continue;
                // With a null name the CONSTRAINT clause is left out, giving for example ALTER
                // TABLE S.A ADD FOREIGN KEY (B_ID) REFERENCES S.B (ID).
                sql.add("ALTER TABLE " + dict.getFullName(table)
                    + " ADD " + ((fks[j].getName() == null) ? ""
                    : "CONSTRAINT " + fks[j].getName() + " ")
                    + "FOREIGN KEY (" + names(fks[j].getColumns())
                    + ") REFERENCES "
                    + dict.getFullName(fks[j].getPrimaryKeyTable())
                    + " (" + names(fks[j].getPrimaryKeyColumns()) + ")");
            }
        }
        execute(sql);
    }

    /**
     * Joins the column names with commas, so ID and NAME give "ID, NAME"; an empty array gives an
     * empty string.
     */
    private static String names(Column[] cols) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < cols.length; i++)
            buf.append((i == 0) ? "" : ", ").append(cols[i].getName());
        return buf.toString();
    }

    /**
     * Run the given statements on one connection.
     */
    private void execute(List sql)
        throws SQLException {
        // An empty list opens no connection.
        if (sql.isEmpty())
            return;
        Connection conn = _conf.getDataSource().getConnection();
        try {
            Statement stmnt = conn.createStatement();
            for (int i = 0; i < sql.size(); i++)
                stmnt.executeUpdate((String) sql.get(i));
            stmnt.close();
            // An explicit commit is needed only when auto-commit is off; the connection is closed
            // in the finally block even when a statement fails.
            if (!conn.getAutoCommit())
                conn.commit();
        } finally {
            conn.close();
        }
    }

    /**
     * Usage: <code>MappingTool &lt;properties file&gt; refresh|drop
     * &lt;class name&gt;...</code>
     */
    public static void main(String[] args)
        throws Exception {
        // The properties file, the action and at least one class name are all required.
        if (args.length < 3) {
            System.err.println("Usage: MappingTool <properties file> "
                + "refresh|drop <class name>...");
            return;
        }
        Properties props = new Properties();
        InputStream in = new FileInputStream(args[0]);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.fromProperties(props);
        // the licence is read as a persistence manager reads it, whatever
        // the driver
        conf.getLicense();

        // Each argument after the action is a class name, loaded and initialized through the
        // thread's context class loader.
        Class[] classes = new Class[args.length - 2];
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (int i = 0; i < classes.length; i++)
            classes[i] = Class.forName(args[i + 2], true, loader);
        MappingTool tool = new MappingTool(conf);
        // Any action other than "drop" runs refresh.
        if ("drop".equals(args[1]))
            tool.drop(classes);
        else
            tool.refresh(classes);
    }
}
