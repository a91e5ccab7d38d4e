package kodo.ee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * Test helper: an in-process naming context, one flat map for the JVM.
 * {@link #install} makes it the default initial context; bind stores a
 * Referenceable as its reference, and lookup resolves references through
 * their object factories, as naming servers do.
 */
public class TestNaming
    implements InitialContextFactory {

    /**
     * Static, so every context this factory creates shares one map and bindings outlive each
     * InitialContext.
     */
    static final Map BINDINGS = new HashMap();

    /**
     * Make this the initial context factory of the JVM; return the
     * previous setting for {@link #uninstall}.
     */
    public static String install() {
        // Returns the previous value, or null if none was set.
        return System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
            TestNaming.class.getName());
    }

    /**
     * Restore the given initial context factory setting; drop bindings.
     */
    public static void uninstall(String previous) {
        // System.setProperty rejects a null value, so an unset previous value is restored by
        // clearing.
        if (previous == null)
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        else
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, previous);
        synchronized (BINDINGS) {
            BINDINGS.clear();
        }
    }

    public Context getInitialContext(final Hashtable env) {
        // Each Context method is dispatched by name; only close, getEnvironment, bind, rebind,
        // unbind and lookup work.
        return (Context) Proxy.newProxyInstance(Context.class
            .getClassLoader(), new Class[]{ Context.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args)
                    throws Exception {
                    String op = m.getName();
                    if ("close".equals(op))
                        return null;
                    if ("getEnvironment".equals(op))
                        return env;
                    // A Name argument is keyed by its string form; calls without arguments get a
                    // null name.
                    String name = (args == null || args.length == 0) ? null
                        : String.valueOf(args[0]);
                    synchronized (BINDINGS) {
                        if ("bind".equals(op) || "rebind".equals(op)) {
                            Object obj = args[1];
                            // Stored as a reference, so each lookup builds a new object through
                            // the reference's factory.
                            if (obj instanceof Referenceable)
                                obj = ((Referenceable) obj).getReference();
                            BINDINGS.put(name, obj);
                            return null;
                        }
                        if ("unbind".equals(op)) {
                            BINDINGS.remove(name);
                            return null;
                        }
                        if ("lookup".equals(op)) {
                            // containsKey tells a name bound to null apart from an unbound one;
                            // only the unbound one throws.
                            if (!BINDINGS.containsKey(name))
                                throw new NameNotFoundException(name);
                            Object obj = BINDINGS.get(name);
                            if (obj instanceof Reference)
                                obj = NamingManager.getObjectInstance(obj,
                                    null, null, env);
                            return obj;
                        }
                    }
                    // Any other operation, such as list or createSubcontext, is refused.
                    throw new OperationNotSupportedException(op);
                }
            });
    }
}
