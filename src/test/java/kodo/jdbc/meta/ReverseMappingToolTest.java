package kodo.jdbc.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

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
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE RMT_DEPT (ID BIGINT NOT NULL PRIMARY KEY, "
                + "DEPT_NAME VARCHAR(40))",
            "CREATE TABLE RMT_EMP (ID BIGINT NOT NULL PRIMARY KEY, "
                + "SALARY INTEGER NOT NULL, DEPT_ID BIGINT REFERENCES "
                + "RMT_DEPT (ID))" });
    }

    @After
    public void tearDown() throws Exception {
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE RMT_EMP",
            "DROP TABLE RMT_DEPT" });
        MappingToolTest.delete(_dir);
    }

    private TestPMs.UnlicensedConfiguration newConf() {
        TestPMs.UnlicensedConfiguration conf =
            new TestPMs.UnlicensedConfiguration();
        conf.fromProperties(_props);
        return conf;
    }

    @Test
    public void testReverseMap() throws Exception {
        ReverseMappingTool tool = new ReverseMappingTool(newConf());
        tool.setPackageName("rmt");
        tool.setUseDatastoreIdentity(true);
        tool.run(tool.readSchema(), _dir);

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        ClassLoader gen = new URLClassLoader(new URL[]{ _dir.toURI().
            toURL() }, loader);
        thread.setContextClassLoader(gen);
        try {
            MappingRepository repos = new MappingRepository(newConf());
            Class emp = Class.forName("rmt.RmtEmp", true, gen);
            ClassMapping mapping = repos.getMapping(emp, gen, true);
            assertEquals("RMT_EMP", mapping.getTable().getName());
            assertEquals(1, mapping.getIdentityType());
            assertEquals(int.class, ((FieldMapping) mapping.getField("salary")).
                getType());
            FieldMapping dept = (FieldMapping) mapping.getField("rmtDept");
            assertTrue(dept instanceof OneToOneFieldMapping);
            assertEquals("rmt.RmtDept", dept.getType().getName());
            assertEquals("DEPT_NAME", ((FieldMapping) dept.getTypeMapping().
                getField("deptName")).getColumns()[0].getName());
        } finally {
            thread.setContextClassLoader(loader);
        }
    }
}
