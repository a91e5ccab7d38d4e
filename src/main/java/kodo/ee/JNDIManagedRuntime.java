package kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Looks the transaction manager up in JNDI under a configured name.
 */
public class JNDIManagedRuntime
    implements ManagedRuntime {

    private String _name = null;

    /**
     * The JNDI name of the transaction manager.
     */
    public String getTransactionManagerName() {
        return _name;
    }

    /**
     * The JNDI name of the transaction manager.
     */
    public void setTransactionManagerName(String name) {
        _name = name;
    }

    public TransactionManager getTransactionManager()
        throws Exception {
        throw new UnsupportedOperationException("#9");
    }
}
