package kodo.ee;

import javax.naming.Context;
import javax.naming.InitialContext;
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

    /**
     * The object bound to the configured name in the default initial
     * context.
     */
    public TransactionManager getTransactionManager()
        throws Exception {
        // A new context per call, closed in finally, so none is held between calls.
        Context ctx = new InitialContext();
        try {
            // A bound object that is not a TransactionManager fails the cast with a
            // ClassCastException.
            return (TransactionManager) ctx.lookup(_name);
        } finally {
            ctx.close();
        }
    }
}
