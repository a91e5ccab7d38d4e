package kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Finds the transaction manager by trying the lookups of known application
 * servers in turn. The default managed runtime.
 */
public class AutomaticManagedRuntime
    implements ManagedRuntime {

    public TransactionManager getTransactionManager()
        throws Exception {
        throw new UnsupportedOperationException("#9");
    }
}
