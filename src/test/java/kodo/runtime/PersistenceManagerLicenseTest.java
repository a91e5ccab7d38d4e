package kodo.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belridex.license.License;
import com.belridex.license.LicenseException;

import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import serp.util.Localizer;

/**
 * getPersistenceManager() reads the licence; without a valid key it
 * refuses.
 */
public class PersistenceManagerLicenseTest {

    /**
     * Expected texts come from the licence package's messages, so they match what the refusal
     * carries.
     */
    private static final Localizer _loc = Localizer.forPackage(License.class);

    private static void assertRefused(String db, String key, String message) {
        Properties props = new Properties();
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            "kodo.jdbc.runtime.JDBCPersistenceManagerFactory");
        props.setProperty("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbc.JDBCDriver");
        // Each test names its own in-memory database.
        props.setProperty("javax.jdo.option.ConnectionURL",
            "jdbc:hsqldb:mem:" + db);
        // A null key sets no property at all.
        if (key != null)
            props.setProperty("kodo.LicenseKey", key);
        // Building the factory succeeds; the refusal comes only when a manager is requested.
        PersistenceManagerFactory pmf =
            JDOHelper.getPersistenceManagerFactory(props);
        try {
            pmf.getPersistenceManager();
            fail("no licence refusal");
        } catch (LicenseException le) {
            assertEquals(message, le.getMessage());
        }
    }

    @Test
    public void testNoLicenseKey() {
        assertRefused("nokey", null, _loc.get("null-license"));
    }

    @Test
    public void testMalformedLicenseKey() {
        assertRefused("badkey", "NOT-A-KEY", _loc.get("bad-license",
            "NOT-A-KEY"));
    }
}
