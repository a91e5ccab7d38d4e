package kodo.jdbc.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.license.LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import kodo.ee.TestNaming;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.runtime.TestPMs;
import kodo.test.AllTypes;
import kodo.test.Base;
import kodo.test.Sub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The mapping tool maps classes that have no mapping, creates their schema
 * and stores the mappings where a new configuration reads them.
 */
public class MappingToolTest {

    private File _dir;
    private ClassLoader _loader;
    private Properties _props;

    @Before
    public void setUp() throws Exception {
        // The empty mapping document goes on the context class loader, so FileName=mtt.mapping
        // below resolves to it and the tool stores its mappings there.
        _dir = Files.createTempDirectory("mtt").toFile();
        FileWriter w = new FileWriter(new File(_dir, "mtt.mapping"));
        w.write("<mapping/>");
        w.close();
        Thread thread = Thread.currentThread();
        _loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader
            (new URL[]{ _dir.toURI().toURL() }, _loader));
        _props = TestPMs.props("hsqldb", "mappingtooltest");
        _props.setProperty("kodo.jdbc.MappingFactory",
            "file(SingleFile=true, FileName=mtt.mapping)");
        // These are defaults for classes that have no mapping. The version-number indicator gives
        // the JDOVERSION column that the first test looks for in an index.
        _props.setProperty("kodo.jdbc.SubclassMapping", "vertical");
        _props.setProperty("kodo.jdbc.VersionIndicator", "version-number");
    }

    @After
    public void tearDown() throws Exception {
        Thread.currentThread().setContextClassLoader(_loader);
        // MTT_REF goes first because it refers to SUB or MAPPINGTOOLTEST_ITEM, and dropping either
        // of those fails while it exists.
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE MTT_REF", "DROP TABLE MTT_MAPPING",
            "DROP TABLE MTT_SCHEMA", "DROP TABLE SUB",
            "DROP TABLE BASE", "DROP TABLE MAPPINGTOOLTEST_ITEM",
            "DROP TABLE ALLTYPES" });
        delete(_dir);
    }

    /**
     * Delete the given file or directory tree.
     */
    static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion at the leaves.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    private MappingTool newTool() {
        // Each tool gets a new configuration built from _props, so a property a test changes
        // applies to the next tool, which reads the stored mappings afresh.
        TestPMs.UnlicensedConfiguration conf =
            new TestPMs.UnlicensedConfiguration();
        conf.fromProperties(_props);
        return new MappingTool(conf);
    }

    @Test
    public void testRefreshCreatesSchemaAndStoresMappings() throws Exception {
        newTool().refresh(new Class[]{ Base.class, Sub.class });

        String text = new String(Files.readAllBytes
            (new File(_dir, "mtt.mapping").toPath()), "UTF-8");
        assertTrue(text, text.contains("name=\"Sub\""));
        Connection conn = TestPMs.connect(_props);
        try {
            ResultSet rs = conn.getMetaData().getPrimaryKeys
                (null, null, "BASE");
            assertTrue(rs.next());
            rs.close();
            rs = conn.getMetaData().getIndexInfo(null, null, "BASE",
                false, false);
            boolean idx = false;
            while (rs.next())
                idx |= "JDOVERSION".equals(rs.getString("COLUMN_NAME"));
            rs.close();
            assertTrue(idx);
        } finally {
            conn.close();
        }

        // This shows that a new factory loads the mappings the tool stored.
        storeAndLoad();
    }

    /**
     * A second hierarchy mapped by a second refresh gets its own index
     * names: HSQLDB names indexes schema-wide.
     */
    @Test
    public void testRefreshSecondHierarchy() throws Exception {
        newTool().refresh(new Class[]{ Base.class, Sub.class });
        // A new tool, so this run starts from the mappings the first refresh stored in the file.
        newTool().refresh(new Class[]{ AllTypes.class });
        assertTrue(read(new File(_dir, "mtt.mapping")).
            contains("name=\"AllTypes\""));
    }

    /**
     * A new configuration reads the stored mappings: a Sub is stored and
     * read back.
     */
    private void storeAndLoad() {
        JDBCPersistenceManagerFactory pmf = TestPMs.newFactory(_props);
        Object oid = TestPMs.persist(pmf, new Sub("a", 5));
        PersistenceManager pm = TestPMs.newPM(pmf);
        Sub sub = (Sub) pm.getObjectById(oid, true);
        assertEquals("a", sub.getName());
        assertEquals(5, sub.getNumber());
        pm.close();
        pmf.close();
    }

    @Test
    public void testSchemaAndMappingsInDatabase() throws Exception {
        // Mappings and schema both live in database tables here, and tearDown drops both tables.
        _props.setProperty("kodo.jdbc.MappingFactory",
            "db(TableName=MTT_MAPPING)");
        _props.setProperty("kodo.jdbc.SchemaFactory",
            "db(TableName=MTT_SCHEMA)");
        newTool().refresh(new Class[]{ Base.class, Sub.class });

        // a failed drop puts the mapping rows back from their backups
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE MTT_REF (ITEM BIGINT REFERENCES SUB (JDOID))" });
        try {
            // MTT_REF refers to SUB, so the table drop has to throw, and fail() catches a drop
            // that doesn't. storeAndLoad then shows the mappings were put back.
            newTool().drop(new Class[]{ Base.class, Sub.class });
            fail();
        } catch (SQLException se) {
        }
        storeAndLoad();

        // a drop removes the tables from the stored schema: mapped
        // again, the classes get their tables back under the same names
        TestPMs.sql(_props, false, new String[]{ "DROP TABLE MTT_REF" });
        newTool().drop(new Class[]{ Base.class, Sub.class });
        // refresh returns the mappings in argument order, so index 1 is Sub. Upper-casing makes
        // the check independent of identifier case.
        assertEquals("SUB", newTool().refresh(new Class[]{ Base.class,
            Sub.class })[1].getTable().getName().toUpperCase());
    }

    /**
     * A failed drop with the file mapping factory brings the mapping files
     * back as they were.
     */
    @Test
    public void testFileDropRevertsOnFailure() throws Exception {
        // single file: the drop of every class of the file fails
        newTool().refresh(new Class[]{ Base.class, Sub.class });
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE MTT_REF (ITEM BIGINT REFERENCES SUB (JDOID))" });
        try {
            newTool().drop(new Class[]{ Base.class, Sub.class });
            fail();
        } catch (SQLException se) {
        }
        storeAndLoad();

        // a mapping file beside the class's .jdo file
        File jdo = writeItemJDO();
        // The plain file factory keeps no single file: each class gets a .mapping file beside its
        // .jdo file, as the check at the end reads.
        _props.setProperty("kodo.jdbc.MappingFactory", "file");
        newTool().refresh(new Class[]{ Item.class });
        // MTT_REF is rebuilt in one batch so that it refers to the Item table instead of SUB.
        TestPMs.sql(_props, false, new String[]{ "DROP TABLE MTT_REF",
            "CREATE TABLE MTT_REF (ITEM BIGINT REFERENCES "
                + "MAPPINGTOOLTEST_ITEM (JDOID))" });
        try {
            newTool().drop(new Class[]{ Item.class });
            fail();
        } catch (SQLException se) {
        }
        File mapping = new File(jdo.getParentFile(),
            "MappingToolTest$Item.mapping");
        assertTrue(read(mapping).contains("MappingToolTest$Item"));
    }

    /**
     * A plain class mapped through jdbc-* extensions in its own .jdo file.
     */
    public static class Item {
        private String label;
    }

    @Test
    public void testDropRevertsMappingsOnFailure() throws Exception {
        File jdo = writeItemJDO();
        // The metadata factory writes the jdbc-* extensions into the .jdo file itself, which is
        // why the asserts read that file.
        _props.setProperty("kodo.jdbc.MappingFactory", "metadata");
        newTool().refresh(new Class[]{ Item.class });
        assertTrue(read(jdo).contains("jdbc-class-map"));

        // a row of another table refers to the class table: the table
        // drop fails and the mappings come back from the backup
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE MTT_REF (ITEM BIGINT REFERENCES "
                + "MAPPINGTOOLTEST_ITEM (JDOID))" });
        try {
            newTool().drop(new Class[]{ Item.class });
            fail();
        } catch (SQLException se) {
        }
        assertTrue(read(jdo).contains("jdbc-class-map"));

        // without the reference the drop succeeds and keeps the backup
        TestPMs.sql(_props, false, new String[]{ "DROP TABLE MTT_REF" });
        newTool().drop(new Class[]{ Item.class });
        assertFalse(read(jdo).contains("jdbc-class-map"));
        // A successful drop leaves the previous content in a backup at the file's path plus "~".
        assertTrue(read(new File(jdo.getPath() + "~")).
            contains("jdbc-class-map"));
    }

    private File writeItemJDO() throws Exception {
        // The path follows the package directories under _dir. The nested class goes by its binary
        // name with '$'.
        File jdo = new File(_dir, "kodo/jdbc/meta/MappingToolTest$Item.jdo");
        jdo.getParentFile().mkdirs();
        FileWriter w = new FileWriter(jdo);
        w.write("<jdo><package name=\"kodo.jdbc.meta\">"
            + "<class name=\"MappingToolTest$Item\"/></package></jdo>");
        w.close();
        return jdo;
    }

    /**
     * Without a licence key the tool's start refuses, even with a driver
     * that reports no batch updates (the dictionary then reads no
     * licence).
     */
    @Test
    public void testMetaDataVirtualFieldNested() {
        TestPMs.UnlicensedConfiguration conf =
            new TestPMs.UnlicensedConfiguration();
        conf.fromProperties(_props);
        MetaDataMappingFactory factory = new MetaDataMappingFactory();
        factory.setConfiguration(conf);
        // The mapping is built by hand: an embedded field that holds a value mapping with its own
        // column.
        ClassMappingInfo info = new ClassMappingInfo(Base.class.getName());
        info.setMappingType("base");
        FieldMappingInfo virt = new FieldMappingInfo("virt");
        virt.setMappingType("embedded");
        FieldMappingInfo nested = new FieldMappingInfo("name");
        nested.setMappingType("value");
        nested.addAttribute("column", "VIRT_NAME");
        virt.addField(nested);
        info.addField(virt);
        MappingInfoRepository mappings = new MappingInfoRepository(conf);
        mappings.addMappingInfo(info);
        JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl(conf);
        // This writes the mappings into the metadata held by repos. readMapping below reads them
        // from Base's metadata into a new repository.
        factory.addMappingExtensions(mappings, repos);

        // the virtual field's nested mapping is stored and read back
        MappingInfoRepository read = new MappingInfoRepository(conf);
        factory.readMapping(repos.getMetaData(Base.class, null, true), read);
        FieldMappingInfo back = read.getMappingInfos()[0].getField("virt");
        assertEquals("embedded", back.getMappingType());
        assertEquals("VIRT_NAME", back.getField("name").getAttribute("column"));
    }

    @Test
    public void testMainRefusesWithoutKey() throws Exception {
        // install returns the previous state, which is restored in finally. noBatchProperties
        // binds into the installed context, so it has to run after install.
        String prev = TestNaming.install();
        try {
            MappingTool.main(new String[]{ noBatchProperties(_props, _dir),
                "refresh", Base.class.getName() });
            fail();
        } catch (LicenseException le) {
        } finally {
            TestNaming.uninstall(prev);
        }
    }

    /**
     * Write the given properties to a file in the given directory, with
     * connections from a data source bound in the installed
     * {@link TestNaming} whose driver reports no batch updates; return the
     * file's path.
     */
    static String noBatchProperties(Properties props, File dir)
        throws Exception {
        // With a null target, every data source call answers with a new connection of the
        // properties' database.
        new InitialContext().bind("jdbc/nobatch", noBatch(DataSource.class,
            null, props));
        Properties file = new Properties();
        file.putAll(props);
        // The copied properties point the configuration at the proxy bound above instead of their
        // own connection settings.
        file.setProperty("javax.jdo.option.ConnectionFactoryName",
            "jdbc/nobatch");
        File out = new File(dir, "nobatch.properties");
        OutputStream os = new FileOutputStream(out);
        file.store(os, null);
        os.close();
        return out.getPath();
    }

    /**
     * A proxy of the given type over the target (a new connection of the
     * properties' database for a data source) whose metadata report no
     * batch updates.
     */
    private static Object noBatch(Class type, final Object target,
        final Properties props) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{
            type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args)
                throws Throwable {
                // This is answered before any delegation, so the driver's own answer never shows,
                // whichever proxied type is asked.
                if (m.getName().equals("supportsBatchUpdates"))
                    return Boolean.FALSE;
                Object ret;
                try {
                    ret = (target == null) ? TestPMs.connect(props)
                        : m.invoke(target, args);
                } catch (InvocationTargetException ite) {
                    // The cause is unwrapped so callers get the driver's SQLException as the
                    // interface declares it, not a reflection wrapper.
                    throw ite.getCause();
                }
                // Connections and metadata are wrapped again, so the flag reaches metadata
                // obtained through a connection from the data source.
                if (ret instanceof Connection)
                    return noBatch(Connection.class, ret, props);
                if (ret instanceof DatabaseMetaData)
                    return noBatch(DatabaseMetaData.class, ret, props);
                return ret;
            }
        });
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
