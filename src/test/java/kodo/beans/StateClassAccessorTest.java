/*
 * Creates a table in an HSQLDB test database and one factory mapped to it, and closes the factory
 * before dropping the table. The test reads a field accessor of a Sub before it is persisted and
 * expects a UserException. It then persists the Sub, checks the two accessors' names and types,
 * and sets both fields through them inside a transaction. Finally it reads the stored row back
 * over plain JDBC.
 */
package kodo.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.TestPMs;
import kodo.test.Sub;
import kodo.util.UserException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The accessors of a managed instance list its persistent fields, its
 * superclass's first, and read and write them through its state manager:
 * a write dirties the field and is stored on commit.
 */
public class StateClassAccessorTest {

    /**
     * Kept so tearDown can drop the table with the same connection settings.
     */
    private static Properties _props;
    private static JDBCPersistenceManagerFactory _pmf;

    @BeforeClass
    public static void setUp() throws Exception {
        _props = TestPMs.props("hsqldb", "e9beans");
        // Mappings come from the one file at the given path.
        _props.setProperty("kodo.jdbc.MappingFactory", "file(SingleFile=true,"
            + " FileName=kodo/beans/StateClassAccessorTest.mapping)");
        TestPMs.sql(_props, false, new String[]{
            "CREATE TABLE E9BN_BASE (ID BIGINT PRIMARY KEY, TYP VARCHAR(255),"
                + " NAME VARCHAR(255), NUM INTEGER)",
        });
        // Built only after the table exists.
        _pmf = TestPMs.newFactory(_props);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The factory is closed before its table is dropped.
        _pmf.close();
        TestPMs.sql(_props, true, new String[]{ "DROP TABLE E9BN_BASE" });
    }

    @Test
    public void testAccessors() throws Exception {
        // The test expects "before" and 3 to be the values of the name and number fields read back
        // later.
        Sub sub = new Sub("before", 3);
        try {
            // A new instance has no state manager, so reading a field through an accessor must
            // throw a UserException.
            new StateClassAccessorFactory().getClassAccessor(sub)
                .getFieldAccessors()[0].getValue(sub);
            fail("read an unmanaged instance");
        } catch (UserException ue) {
        }

        PersistenceManager pm = TestPMs.newPM(_pmf);
        pm.currentTransaction().begin();
        pm.makePersistent(sub);
        pm.currentTransaction().commit();

        // The accessors are fetched again now that the instance is managed.
        FieldAccessor[] fields = new StateClassAccessorFactory()
            .getClassAccessor(sub).getFieldAccessors();
        // Exactly two persistent fields: name first, then number.
        assertEquals(2, fields.length);
        assertEquals("name", fields[0].getName());
        assertEquals(String.class, fields[0].getType());
        assertEquals("number", fields[1].getName());
        assertEquals(int.class, fields[1].getType());

        // The transaction is open so the reads and writes below go through the state manager.
        pm.currentTransaction().begin();
        assertEquals("before", fields[0].getValue(sub));
        assertEquals(Integer.valueOf(3), fields[1].getValue(sub));
        fields[0].setValue(sub, "after");
        // The int field is set with a boxed Integer.
        fields[1].setValue(sub, Integer.valueOf(7));
        // A write through an accessor marks the instance dirty and shows through the ordinary
        // getter.
        assertTrue(JDOHelper.isDirty(sub));
        assertEquals("after", sub.getName());
        pm.currentTransaction().commit();
        pm.close();

        // A separate JDBC connection sees only what the commit stored.
        Connection conn = TestPMs.connect(_props);
        try {
            ResultSet rs = conn.createStatement().executeQuery
                ("SELECT NAME, NUM FROM E9BN_BASE");
            // The table holds only this one row.
            rs.next();
            assertEquals("after", rs.getString(1));
            assertEquals(7, rs.getInt(2));
        } finally {
            conn.close();
        }
    }
}
