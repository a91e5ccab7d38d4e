package kodo.ee;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.TransactionManager;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Finds the transaction manager by trying the lookups of known application
 * servers in turn. The default managed runtime.
 */
public class AutomaticManagedRuntime
    implements ManagedRuntime {

    private static final Localizer _loc = Localizer.forPackage
        (AutomaticManagedRuntime.class);

    /**
     * JNDI names under which application servers bind their transaction
     * manager, tried first, in this order.
     */
    private static final String[] JNDI_NAMES = new String[]{
        "java:/TransactionManager",
        "java:comp/TransactionManager",
        "java:appserver/TransactionManager",
        "java:pm/TransactionManager",
        "javax.transaction.TransactionManager",
        "java:comp/UserTransaction",
    };

    /**
     * Static methods that return the transaction manager of application
     * servers that bind none, tried next.
     */
    private static final String[] METHODS = new String[]{
        "com.ibm.ws.Transaction.TransactionManagerFactory"
            + ".getTransactionManager",
        "com.ibm.ejs.jts.jta.TransactionManagerFactory"
            + ".getTransactionManager",
        "com.ibm.ejs.jts.jta.JTSXA.getTransactionManager",
    };

    private TransactionManager _tm = null;

    /**
     * The first transaction manager found; it is kept for later calls.
     * Fails with a user exception that nests the failure of each lookup
     * if none finds one.
     */
    public synchronized TransactionManager getTransactionManager()
        throws Exception {
        // Only success is kept; after a failure the next call tries every lookup again.
        if (_tm != null)
            return _tm;

        List errs = new ArrayList();
        JNDIManagedRuntime jndi = new JNDIManagedRuntime();
        // JNDI names are tried before methods, and each loop stops at the first non-null result.
        // The errors of earlier tries are discarded once one succeeds.
        for (int i = 0; i < JNDI_NAMES.length && _tm == null; i++) {
            jndi.setTransactionManagerName(JNDI_NAMES[i]);
            _tm = find(jndi, errs);
        }
        InvocationManagedRuntime invocation = new InvocationManagedRuntime();
        for (int i = 0; i < METHODS.length && _tm == null; i++) {
            invocation.setTransactionManagerMethod(METHODS[i]);
            _tm = find(invocation, errs);
        }
        if (_tm == null)
            throw new UserException(_loc.get("no-tm"), (Throwable[])
                errs.toArray(new Throwable[errs.size()]));
        return _tm;
    }

    /**
     * The transaction manager of the given runtime, or null if it has
     * none; its failure is added to the given list.
     */
    private static TransactionManager find(ManagedRuntime runtime,
        List errs) {
        try {
            return runtime.getTransactionManager();
        } catch (Exception e) {
            errs.add(e);
        } catch (LinkageError le) {
            errs.add(le);
        }
        return null;
    }
}
