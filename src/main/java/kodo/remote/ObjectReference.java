package kodo.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * A persistent object as it travels between client and server: by its
 * object id. Values of fields, query results and parameters pass through
 * {@link #toWire} on one side and {@link #fromWire} on the other; query
 * result rows (arrays) are converted element by element, and so are
 * collections and maps holding persistent objects, which travel as a list
 * and a map.
 */
class ObjectReference
    implements Serializable
{
    /**
     * Only the object id travels; the receiving side finds the instance again by this id.
     */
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
        // Collections are rebuilt only when they hold a persistent object. Any collection then
        // travels as an ArrayList, so a set arrives as a list. Other collections travel as they
        // are.
        if (val instanceof Collection && holds((Collection) val,
            PersistenceCapable.class)) {
            List wire = new ArrayList();
            for (Iterator itr = ((Collection) val).iterator(); itr.hasNext();)
                wire.add(toWire(itr.next()));
            return wire;
        }
        // A map holding a persistent key or value is rebuilt as a HashMap, with both keys and
        // values converted.
        if (val instanceof Map && holds((Map) val, PersistenceCapable.class)) {
            Map wire = new HashMap();
            Map.Entry entry;
            for (Iterator itr = ((Map) val).entrySet().iterator();
                itr.hasNext();) {
                entry = (Map.Entry) itr.next();
                wire.put(toWire(entry.getKey()), toWire(entry.getValue()));
            }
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
        // Arrays are converted in place. An array is neither a List nor a Map, so it falls through
        // to the final return unchanged as an object.
        if (val instanceof Object[]) {
            Object[] vals = (Object[]) val;
            for (int i = 0; i < vals.length; i++)
                vals[i] = fromWire(vals[i], pm, fetch);
        }
        // Lists holding a reference are converted in place; other lists are left untouched.
        if (val instanceof List && holds((List) val, ObjectReference.class))
            for (ListIterator itr = ((List) val).listIterator();
                itr.hasNext();)
                itr.set(fromWire(itr.next(), pm, fetch));
        // Maps are rebuilt rather than changed in place, because converting a key changes the key
        // itself.
        if (val instanceof Map && holds((Map) val, ObjectReference.class)) {
            Map map = new HashMap();
            Map.Entry entry;
            for (Iterator itr = ((Map) val).entrySet().iterator();
                itr.hasNext();) {
                entry = (Map.Entry) itr.next();
                map.put(fromWire(entry.getKey(), pm, fetch),
                    fromWire(entry.getValue(), pm, fetch));
            }
            return map;
        }
        return val;
    }

    /**
     * Whether the map has a key or value of the given type.
     */
    private static boolean holds(Map map, Class type)
    {
        // A match among either the keys or the values is enough.
        return holds(map.keySet(), type) || holds(map.values(), type);
    }

    /**
     * Whether the collection has an element of the given type.
     */
    private static boolean holds(Collection vals, Class type)
    {
        // This scans until the first match. An empty collection gives false.
        for (Iterator itr = vals.iterator(); itr.hasNext();)
            if (type.isInstance(itr.next()))
                return true;
        return false;
    }
}
