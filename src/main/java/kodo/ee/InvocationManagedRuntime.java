package kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Obtains the transaction manager by invoking a configured static method.
 */
public class InvocationManagedRuntime
    implements ManagedRuntime {

    private String _method = null;

    /**
     * The static method returning the transaction manager, as
     * <code>full.class.Name.methodName</code>.
     */
    public String getTransactionManagerMethod() {
        return _method;
    }

    /**
     * The static method returning the transaction manager, as
     * <code>full.class.Name.methodName</code>.
     */
    public void setTransactionManagerMethod(String method) {
        _method = method;
    }

    public TransactionManager getTransactionManager()
        throws Exception {
        throw new UnsupportedOperationException("#9");
    }
}
