package kodo.remote;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;
import java.util.Map;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;

/**
 * The state of one persistent instance as it travels between a client
 * state manager and the server's store: ids, class, lifecycle state,
 * field sets, field values (indexed by field, in the form of
 * {@link ObjectReference#toWire}) and version.
 */
class ObjectData
    implements Serializable
{
    /**
     * toState finds states only by name in this list; a name not listed maps to null.
     */
    private static final JDOState[] STATES = new JDOState[]{
        JDOState.TRANSIENT, JDOState.TCLEAN, JDOState.TDIRTY, JDOState.PNEW,
        JDOState.PCLEAN, JDOState.PDIRTY, JDOState.HOLLOW, JDOState.PNONTRANS,
        JDOState.PDELETED, JDOState.PDELETEDFLUSHED, JDOState.PNEWDELETED,
        JDOState.PNEWFLUSHEDDELETED,
    };

    Object oid = null;
    Object origOid = null;
    Class type = null;
    String state = null;
    boolean flushed = false;
    BitSet dirty = new BitSet();
    BitSet flushedFields = new BitSet();
    BitSet loaded = new BitSet();
    /**
     * Indexed by field number; only entries for loaded fields are set.
     */
    Object[] values = new Object[0];
    Object version = null;
    Object nextVersion = null;
    boolean hasNextVersion = false;

    /**
     * Empty data for the given id and class.
     */
    public ObjectData(Object oid, Class type)
    {
        this.oid = oid;
        this.origOid = oid;
        this.type = type;
    }

    /**
     * The whole state of a client state manager, for a flush.
     */
    public ObjectData(KodoStateManager sm)
    {
        this(sm.getObjectId(true, true), sm.getMetaData().getDescribedType());
        origOid = sm.getObjectId(false, true);
        state = sm.getJDOState().toString();
        flushed = sm.isFlushed();
        // Cloned so later changes on the state manager leave the sent data as it was.
        dirty = (BitSet) sm.getDirty().clone();
        flushedFields = (BitSet) sm.getFlushed().clone();
        loaded = (BitSet) sm.getLoaded().clone();
        // Sized to all fields; unloaded fields stay null.
        values = new Object[sm.getMetaData().getFields().length];
        for (int i = loaded.nextSetBit(0); i >= 0; i = loaded.nextSetBit(i + 1))
            values[i] = ObjectReference.toWire(sm.fetch(i));
        version = sm.getVersion();
    }

    /**
     * The lifecycle state constant of the given name.
     */
    public static JDOState toState(String name)
    {
        for (int i = 0; i < STATES.length; i++)
            if (STATES[i].toString().equals(name))
                return STATES[i];
        return null;
    }

    /**
     * Store the loaded values (only those of <code>fields</code> when it
     * is not null) into a client state manager.
     */
    public void store(KodoStateManager sm, BitSet fields,
        KodoPersistenceManagerSPI pm, FetchConfiguration fetch)
    {
        ClassMetaData meta = sm.getMetaData();
        // Only loaded fields are stored; a non-null fields set narrows them further.
        for (int i = loaded.nextSetBit(0); i >= 0;
            i = loaded.nextSetBit(i + 1))
            if (fields == null || fields.get(i))
                store(sm, i, meta.getField(i).getTypeCode(),
                    ObjectReference.fromWire(values[i], pm, fetch));
    }

    private static void store(KodoStateManager sm, int i, int type,
        Object val)
    {
        switch (type) {
            case JDOTypes.BOOLEAN:
                // A null value for a primitive field fails here with a NullPointerException.
                sm.storeBoolean(i, ((Boolean) val).booleanValue());
                break;
            case JDOTypes.BYTE:
                // Cast to Number, so any numeric wrapper that came over the wire is accepted.
                sm.storeByte(i, ((Number) val).byteValue());
                break;
            case JDOTypes.CHAR:
                sm.storeChar(i, ((Character) val).charValue());
                break;
            case JDOTypes.DOUBLE:
                sm.storeDouble(i, ((Number) val).doubleValue());
                break;
            case JDOTypes.FLOAT:
                sm.storeFloat(i, ((Number) val).floatValue());
                break;
            case JDOTypes.INT:
                sm.storeInt(i, ((Number) val).intValue());
                break;
            case JDOTypes.LONG:
                sm.storeLong(i, ((Number) val).longValue());
                break;
            case JDOTypes.SHORT:
                sm.storeShort(i, ((Number) val).shortValue());
                break;
            case JDOTypes.STRING:
                sm.storeString(i, (String) val);
                break;
            default:
                // Other field types go through toProxy, so collections and maps get a proxy of the
                // field.
                sm.storeObject(i, toProxy(sm, i, val));
        }
    }

    /**
     * A collection or map value copied into a new proxy of the field, so
     * that it tracks changes as a value loaded locally does; other values
     * as they are.
     */
    private static Object toProxy(KodoStateManager sm, int i, Object val)
    {
        Object proxy = (val instanceof Collection || val instanceof Map)
            ? sm.newProxy(i) : null;
        // If the field gives no collection or map proxy, the value is stored as it came.
        if (proxy instanceof Collection)
            ((Collection) proxy).addAll((Collection) val);
        else if (proxy instanceof Map)
            ((Map) proxy).putAll((Map) val);
        else
            return val;
        return proxy;
    }
}
