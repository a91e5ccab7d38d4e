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

    /**
     * The result of the configured method, a public static method without
     * parameters, its class loaded through the thread's context loader.
     */
    public TransactionManager getTransactionManager()
        throws Exception {
        // Splits at the last dot: "a.b.C.m" gives class "a.b.C" and method "m". A null name or one
        // without a dot fails here.
        int dot = _method.lastIndexOf('.');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Threads without a context loader fall back to this class's loader.
        if (loader == null)
            loader = InvocationManagedRuntime.class.getClassLoader();
        Class cls = Class.forName(_method.substring(0, dot), true, loader);
        return (TransactionManager) cls.getMethod(_method.substring(dot + 1),
            new Class[0]).invoke(null, new Object[0]);
    }
}
