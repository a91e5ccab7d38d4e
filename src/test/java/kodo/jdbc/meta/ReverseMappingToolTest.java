/*
 * Runs the reverse mapping tool over two tables joined by a foreign key and writes its output
 * under a temporary directory. The tests then load the generated classes and their mappings
 * through a class loader over that directory. setUp creates both tables before each test. tearDown
 * drops them and deletes the directory. Each tool and repository gets a fresh unlicensed
 * configuration built from the same properties, so the tests share no state beyond the tables.
 */
package kodo.jdbc.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belridex.license.LicenseException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import kodo.ee.TestNaming;
import kodo.runtime.TestPMs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Classes, metadata and mappings generated from tables with primary and
 * foreign keys load in a new configuration.
 */
public class ReverseMappingToolTest {

    private File _dir;
    private Properties _props;

    @Before
    public void setUp() throws Exception {
        _dir = Files.createTempDirectory("rmtt").toFile();
        _props = TestPMs.props("hsqldb", "reversemappingtooltest");
        // DEPT_ID references RMT_DEPT. The tool turns this key into the employee's rmtDept field
        // and, with one-to-many relations on, into the department's rmtEmps field.
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE RMT_DEPT (ID BIGINT NOT NULL PRIMARY KEY, "
                + "DEPT_NAME VARCHAR(40))",
            "CREATE TABLE RMT_EMP (ID BIGINT NOT NULL PRIMARY KEY, "
                + "SALARY INTEGER NOT NULL, DEPT_ID BIGINT REFERENCES "
                + "RMT_DEPT (ID))" });
    }

    @After
    public void tearDown() throws Exception {
        // RMT_EMP goes first because its foreign key refers to RMT_DEPT, and the department table
        // cannot be dropped while that reference exists.
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE RMT_EMP",
            "DROP TABLE RMT_DEPT" });
        // Reuses the recursive delete of MappingToolTest to remove the generated files along with
        // the directory.
        MappingToolTest.delete(_dir);
    }

    private TestPMs.UnlicensedConfiguration newConf() {
        TestPMs.UnlicensedConfiguration conf =
            new TestPMs.UnlicensedConfiguration();
        conf.fromProperties(_props);
        return conf;
    }

    /**
     * Load the mapping of the named generated class in a new repository
     * whose class loader reads the generated files.
     */
    private ClassMapping load(String name) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The parent is the current context loader, so generated classes in _dir still resolve the
        // runtime and test classes.
        ClassLoader gen = new URLClassLoader(new URL[]{ _dir.toURI().
            toURL() }, loader);
        // The context loader is swapped for the call so that lookups through it during getMapping
        // also reach _dir. The finally block restores it even if loading fails.
        thread.setContextClassLoader(gen);
        try {
            MappingRepository repos = new MappingRepository(newConf());
            return repos.getMapping(Class.forName(name, true, gen), gen,
                true);
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    /**
     * With the default application identity the tool generates the
     * object-id class; the one-to-many side names its element type.
     */
    @Test
    public void testApplicationIdentityAndOneToMany() throws Exception {
        ReverseMappingTool tool = new ReverseMappingTool(newConf());
        tool.setPackageName("rmt2");
        tool.setOneToManyRelations(true);
        tool.run(tool.readSchema(), _dir);

        ClassMapping dept = load("rmt2.RmtDept");
        // The test expects identity type 2 when application identity is left as the default. The
        // id field of the generated object-id class is long, matching the BIGINT primary key.
        assertEquals(2, dept.getIdentityType());
        assertEquals(long.class, dept.getObjectIdClass().getField("id").
            getType());
        FieldMapping emps = (FieldMapping) dept.getField("rmtEmps");
        assertTrue(emps instanceof OneToManyFieldMapping);
        assertEquals("rmt2.RmtEmp", emps.getElementType().getName());
    }

    /**
     * Without a licence key the tool's start refuses before it writes
     * anything, even with a driver that reports no batch updates.
     */
    @Test
    public void testMainRefusesWithoutKey() throws Exception {
        // The refusal must come before any output, so this path must still not exist afterwards.
        File out = new File(_dir, "out");
        // noBatchProperties binds its data source through the installed naming. uninstall restores
        // the previous setting in finally.
        String prev = TestNaming.install();
        try {
            ReverseMappingTool.main(new String[]{ MappingToolTest.
                noBatchProperties(_props, _dir), out.getPath(), "rmt3" });
            fail();
        } catch (LicenseException le) {
        } finally {
            TestNaming.uninstall(prev);
        }
        assertFalse(out.exists());
    }

    @Test
    public void testReverseMap() throws Exception {
        ReverseMappingTool tool = new ReverseMappingTool(newConf());
        tool.setPackageName("rmt");
        // With datastore identity the identity type expected below is 1, not 2.
        tool.setUseDatastoreIdentity(true);
        tool.run(tool.readSchema(), _dir);

        ClassMapping mapping = load("rmt.RmtEmp");
        assertEquals("RMT_EMP", mapping.getTable().getName());
        assertEquals(1, mapping.getIdentityType());
        // SALARY is INTEGER NOT NULL, so the generated field is the primitive int.
        assertEquals(int.class, ((FieldMapping) mapping.getField("salary")).
            getType());
        FieldMapping dept = (FieldMapping) mapping.getField("rmtDept");
        assertTrue(dept instanceof OneToOneFieldMapping);
        assertEquals("rmt.RmtDept", dept.getType().getName());
        // Reaching through the related class's mapping shows the department side was generated
        // too, with deptName on column DEPT_NAME.
        assertEquals("DEPT_NAME", ((FieldMapping) dept.getTypeMapping().
            getField("deptName")).getColumns()[0].getName());
    }
}
