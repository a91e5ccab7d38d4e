package kodo.ee;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.util.UserException;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each managed runtime a configuration names finds the JTA transaction
 * manager where it looks: a standalone one, published in an in-process
 * naming context or by a static method.
 */
public class ManagedRuntimeTest {

    private static TransactionManager _tm;
    private String _prevNaming;

    /**
     * The method the invocation runtime is configured to call.
     */
    public static TransactionManager getTM() {
        // Named by class and method in the invocation runtime setting, so it must stay public,
        // static and argument-free.
        return _tm;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh transaction manager and naming per test; tearDown drops all bindings.
        _tm = new TransactionManagerImpl();
        _prevNaming = TestNaming.install();
    }

    @After
    public void tearDown() {
        TestNaming.uninstall(_prevNaming);
    }

    private static TransactionManager find(String runtime) throws Exception {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.setManagedRuntime(runtime);
        return conf.getManagedRuntimeInstance().getTransactionManager();
    }

    @Test
    public void testRuntimes() throws Exception {
        // "auto" finds a manager bound under this name.
        new InitialContext().bind("java:/TransactionManager", _tm);
        assertSame(_tm, find("auto"));

        new InitialContext().bind("tm/e9", _tm);
        assertSame(_tm, find("jndi(TransactionManagerName=tm/e9)"));

        // The invocation runtime takes a fully qualified class name followed by the static method
        // name.
        assertSame(_tm, find("invocation(TransactionManagerMethod="
            + ManagedRuntimeTest.class.getName() + ".getTM)"));
    }

    @Test
    public void testAutoFindsNone() throws Exception {
        // an object that is no transaction manager is skipped
        new InitialContext().bind("java:/TransactionManager", "not a tm");
        try {
            // The bound string is not a TransactionManager, so "auto" skips it and fails instead
            // of returning it.
            find("auto");
            fail("found a transaction manager");
        } catch (UserException ue) {
            // one failure per place looked in
            assertEquals(9, ue.getNestedExceptions().length);
        }
    }
}
