package kodo.jdbc.meta;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Utility methods for dealing with externalized persistent object ids.
 */
class PCObjects {

    private static final Localizer _loc = Localizer.forPackage
        (PCObjects.class);

    /**
     * Return the data store representation of the given persistent object:
     * its class name and object id, separated by a colon. Returns null if
     * the object is not managed.
     */
    public static String getDataStoreValue(Object pc) {
        KodoPersistenceManager pm = (KodoPersistenceManager)
            JDOHelper.getPersistenceManager(pc);
        if (pm == null)
            return null;
        KodoStateManager sm = pm.getStateManager(pc);
        if (sm == null)
            return null;
        // Passing the result of toString into newObjectIdInstance in getObjectId must recreate an
        // equal oid.
        Object oid = sm.getObjectId(true, true);

        // For example, class "a.B" with oid "42" becomes "a.B:42"; getObjectId splits at the first
        // colon, so the class name must not contain one.
        return new StringBuffer().append(pc.getClass().getName())
            .append(":").append(oid.toString())
            .toString();
    }

    /**
     * Return the object id for the given data store string
     * representation. This assumes that the value was set with
     * {@link #getDataStoreValue}.
     */
    public static Object getObjectId(String value, Class intType,
        JDBCStoreManager store) {
        if (value == null)
            return null;
        // A non-null value without a colon cannot be split into class and oid and is treated as
        // corrupt store data.
        int idx = value.indexOf(':');
        if (idx == -1)
            throw new JDOFatalDataStoreException(_loc.get("oid-invalid"), value);

        String clsName = value.substring(0, idx);
        String oidStr = value.substring(idx + 1);
        KodoPersistenceManager pm = store.getPersistenceManager();
        // The class is resolved through the configured resolver with the field type and the
        // manager loader, so classes visible only to the application loader are found.
        ClassLoader loader =
            store.getConfiguration().getClassResolverInstance().getClassLoader
                (intType, pm.getClassLoader());

        Class cls = null;
        try {
            cls = Class.forName(clsName, true, loader);
        } catch (ClassNotFoundException cnfe) {
            // An unknown stored class name is reported as a fatal user error, not a data store
            // error.
            throw new FatalUserException(cnfe.toString(), cnfe);
        }
        return ((PersistenceManager) pm).newObjectIdInstance(cls, oidStr);
    }
}
