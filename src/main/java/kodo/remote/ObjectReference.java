package kodo.remote;

import java.io.Serializable;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * A persistent object as it travels between client and server: by its
 * object id. Values of fields, query results and parameters pass through
 * {@link #toWire} on one side and {@link #fromWire} on the other; query
 * result rows (arrays) are converted element by element.
 */
class ObjectReference
    implements Serializable
{
    private final Object _oid;

    private ObjectReference(Object oid)
    {
        _oid = oid;
    }

    /**
     * The value to send for the given one.
     */
    public static Object toWire(Object val)
    {
        if (val instanceof PersistenceCapable)
            return new ObjectReference(JDOHelper.getObjectId(val));
        if (val instanceof Object[]) {
            Object[] vals = (Object[]) val;
            Object[] wire = new Object[vals.length];
            for (int i = 0; i < vals.length; i++)
                wire[i] = toWire(vals[i]);
            return wire;
        }
        return val;
    }

    /**
     * The value for the received one: references become the instances of
     * the given persistence manager.
     */
    public static Object fromWire(Object val, KodoPersistenceManagerSPI pm,
        FetchConfiguration fetch)
    {
        if (val instanceof ObjectReference)
            return pm.find(((ObjectReference) val)._oid, fetch, null);
        if (val instanceof Object[]) {
            Object[] vals = (Object[]) val;
            for (int i = 0; i < vals.length; i++)
                vals[i] = fromWire(vals[i], pm, fetch);
        }
        return val;
    }
}
