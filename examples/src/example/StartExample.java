package example;

import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * Opens the persistence manager factory through JDOHelper on an in-process
 * HSQLDB database and asks it for a persistence manager. Without a
 * kodo.LicenseKey it prints the licence refusal.
 */
public class StartExample {

    public static void main(String[] args) {
        Properties props = new Properties();
        // JDOHelper creates the factory from the class named by this property.
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
            "kodo.jdbc.runtime.JDBCPersistenceManagerFactory");
        props.setProperty("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbc.JDBCDriver");
        // A mem: URL gives an in-process HSQLDB database that lives only as long as this JVM and
        // writes nothing to disk.
        props.setProperty("javax.jdo.option.ConnectionURL",
            "jdbc:hsqldb:mem:example");
        props.setProperty("javax.jdo.option.ConnectionUserName", "SA");
        props.setProperty("javax.jdo.option.ConnectionPassword", "");

        PersistenceManagerFactory pmf =
            JDOHelper.getPersistenceManagerFactory(props);
        System.out.println("Factory: " + pmf.getClass().getName() + " on "
            + pmf.getConnectionURL());
        // Asking for a persistence manager is the step that can refuse, so only that step is
        // caught and the refusal is printed.
        try {
            PersistenceManager pm = pmf.getPersistenceManager();
            System.out.println("Persistence manager: " + pm);
            // Closed at once; the example only shows that one could be obtained.
            pm.close();
        } catch (RuntimeException re) {
            System.out.println("Refused: " + re);
        }
    }
}
