package kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Gives access to the transaction manager of the application server, for
 * the managed transaction mode.
 */
public interface ManagedRuntime {

    /**
     * Return the transaction manager of the environment.
     */
    public TransactionManager getTransactionManager()
        throws Exception;
}
