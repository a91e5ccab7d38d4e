package kodo.ee;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Resolves the JNDI references of connection factories back to the
 * factories registered under their <code>kodo.name</code> key.
 */
public class JDOObjectFactory
    implements ObjectFactory {

    /**
     * A process-wide registry. A later ref under the same key replaces the earlier one, and
     * Hashtable rejects null keys and values.
     */
    private static final Map _refs = new Hashtable();

    /**
     * Register the given factory under the given key.
     */
    public static void ref(String key, Object factory) {
        _refs.put(key, factory);
    }

    /**
     * Return the factory registered under the reference's
     * <code>kodo.name</code> address, or null if there is none.
     */
    public Object getObjectInstance(Object obj, Name name, Context ctx,
        Hashtable env) {
        // Null tells the naming manager that this factory does not resolve the object.
        if (!(obj instanceof Reference))
            return null;
        RefAddr addr = ((Reference) obj).get("kodo.name");
        if (addr == null)
            return null;
        return _refs.get(addr.getContent());
    }
}
