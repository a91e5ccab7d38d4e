/*
 * Serves as the state manager that the server's store uses to load and flush a client's instance,
 * with all state held in the ObjectData received from the client. Construction takes the state and
 * metadata from that data. resolve turns its travelling values into this persistence manager's
 * instances, the store reads through fetch and writes through the store methods, and getData packs
 * values back into travelling form. Fields stored since construction are tracked apart from loaded
 * ones, so a reply can carry only what the store wrote.
 */
package kodo.remote;

import java.util.BitSet;
import java.util.Collection;
import java.util.Map;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.runtime.StoreManager;
import kodo.util.ProxyManager;

/**
 * Stands on the server for a client's state manager: the server's store
 * loads into it and flushes from it. It holds the instance's state as
 * {@link ObjectData}, manages no instance, and is not cached by the
 * server's persistence manager, so every load reads the datastore and
 * every flush writes exactly what the client sent.
 */
class ServerStateManager
    implements KodoStateManager
{
    private final KodoPersistenceManagerSPI _pm;
    private final ObjectData _data;
    /**
     * Marks fields written through storeObject since construction; getData(false) sends just
     * these.
     */
    private final BitSet _stored = new BitSet();
    private ClassMetaData _meta;
    private JDOState _state;
    /**
     * Per-field store data, sized to the class's field count by setType.
     */
    private Object[] _impl;
    private Object[] _intermediate;
    /**
     * Made lazily by getPersistenceCapable.
     */
    private PersistenceCapable _pc = null;

    /**
     * @param data the state; its values keep their travelling form until
     * {@link #resolve}
     */
    public ServerStateManager(KodoPersistenceManagerSPI pm, ObjectData data)
    {
        _pm = pm;
        _data = data;
        // The state is decoded from the data's state value; setType then fetches metadata and
        // sizes the arrays.
        _state = ObjectData.toState(data.state);
        setType(data.type);
    }

    /**
     * Convert the values from their travelling form.
     */
    public void resolve()
    {
        // Values are replaced in place in the received data; until this runs, fetch returns
        // ObjectReferences rather than instances.
        for (int i = 0; i < _data.values.length; i++)
            _data.values[i] = ObjectReference.fromWire(_data.values[i], _pm,
                _pm.getFetchConfiguration());
    }

    private void setType(Class type)
    {
        _data.type = type;
        _meta = _pm.getConfiguration().getMetaDataRepository().getMetaData
            (type, _pm.getClassLoader(), true);
        int count = _meta.getFields().length;
        // The value array only grows. If the client sent 3 values for a class with 5 fields, the 3
        // are copied into a new 5-element array and the last 2 stay null; a longer array is left
        // as it is.
        if (_data.values.length < count) {
            Object[] values = new Object[count];
            System.arraycopy(_data.values, 0, values, 0, _data.values.length);
            _data.values = values;
        }
        // These arrays are renewed every time the type is set, including through initialize, so
        // store data from an earlier type is dropped.
        _impl = new Object[count];
        _intermediate = new Object[count];
    }

    /**
     * The state to send back: the values stored since this state manager
     * was made (all of them if <code>all</code>), ids and versions.
     */
    public ObjectData getData(boolean all)
    {
        ObjectData data = new ObjectData(_data.oid, _data.type);
        // The bit set is cloned so later stores or loads on this manager do not change what was
        // sent.
        data.loaded = (BitSet) ((all) ? _data.loaded : _stored).clone();
        data.values = new Object[_data.values.length];
        // Only fields in the chosen set get values, and the rest stay null. For example, with
        // _stored holding only 2, only values[2] is filled.
        for (int i = data.loaded.nextSetBit(0); i >= 0;
            i = data.loaded.nextSetBit(i + 1))
            data.values[i] = ObjectReference.toWire(_data.values[i]);
        data.version = _data.version;
        data.nextVersion = _data.nextVersion;
        data.hasNextVersion = _data.hasNextVersion;
        return data;
    }

    public KodoPersistenceManager getPersistenceManager()
    {
        return _pm;
    }

    /**
     * A blank instance of the class, managed by nobody, stands for the
     * client's instance, e.g. as the failed object of a verification
     * failure.
     */
    public PersistenceCapable getPersistenceCapable()
    {
        if (_pc == null)
            _pc = JDOImplHelper.getInstance().newInstance(_data.type, null);
        return _pc;
    }

    public ClassMetaData getMetaData()
    {
        return _meta;
    }

    public KodoStateManager getOwner()
    {
        return null;
    }

    public Object getObjectId(boolean current, boolean assign)
    {
        // current picks the oid, which setTransactionalObjectId can change, over the original oid.
        return (current) ? _data.oid : _data.origOid;
    }

    public void setTransactionalObjectId(Object oid)
    {
        _data.oid = oid;
    }

    public void initialize(Class type, JDOState state)
    {
        setType(type);
        _state = state;
    }

    public JDOState getJDOState()
    {
        return _state;
    }

    public boolean isNew()
    {
        return _state.isNew();
    }

    public boolean isDeleted()
    {
        return _state.isDeleted();
    }

    public boolean isFlushed()
    {
        return _data.flushed;
    }

    public BitSet getDirty()
    {
        return _data.dirty;
    }

    public BitSet getFlushed()
    {
        return _data.flushedFields;
    }

    public BitSet getLoaded()
    {
        return _data.loaded;
    }

    public boolean fetchBoolean(int field)
    {
        // Each typed fetch casts the value to its wrapper or to Number, so the value must already
        // be boxed to match the field.
        return ((Boolean) fetch(field)).booleanValue();
    }

    public byte fetchByte(int field)
    {
        return ((Number) fetch(field)).byteValue();
    }

    public char fetchChar(int field)
    {
        return ((Character) fetch(field)).charValue();
    }

    public short fetchShort(int field)
    {
        return ((Number) fetch(field)).shortValue();
    }

    public int fetchInt(int field)
    {
        return ((Number) fetch(field)).intValue();
    }

    public long fetchLong(int field)
    {
        return ((Number) fetch(field)).longValue();
    }

    public float fetchFloat(int field)
    {
        return ((Number) fetch(field)).floatValue();
    }

    public double fetchDouble(int field)
    {
        return ((Number) fetch(field)).doubleValue();
    }

    public String fetchString(int field)
    {
        return (String) fetch(field);
    }

    public Object fetchObject(int field)
    {
        return fetch(field);
    }

    /**
     * The value of the field; one the client did not send is loaded.
     */
    public Object fetch(int field)
    {
        // A field not marked loaded is asked of the store alone, in a one-bit set, and is then
        // read from the data array.
        if (!_data.loaded.get(field)) {
            BitSet fields = new BitSet();
            fields.set(field);
            StoreManager store = _pm.getStoreManager(true);
            store.load(this, fields, _pm.getFetchConfiguration());
        }
        return _data.values[field];
    }

    public Object fetchField(int field, boolean load)
    {
        // With load false, an unloaded field yields whatever the array holds, which is null for a
        // slot added by setType.
        return (load) ? fetch(field) : _data.values[field];
    }

    public void storeBoolean(int field, boolean val)
    {
        storeObject(field, (val) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void storeByte(int field, byte val)
    {
        storeObject(field, new Byte(val));
    }

    public void storeChar(int field, char val)
    {
        storeObject(field, new Character(val));
    }

    public void storeShort(int field, short val)
    {
        storeObject(field, new Short(val));
    }

    public void storeInt(int field, int val)
    {
        storeObject(field, new Integer(val));
    }

    public void storeLong(int field, long val)
    {
        storeObject(field, new Long(val));
    }

    public void storeFloat(int field, float val)
    {
        storeObject(field, new Float(val));
    }

    public void storeDouble(int field, double val)
    {
        storeObject(field, new Double(val));
    }

    public void storeString(int field, String val)
    {
        storeObject(field, val);
    }

    public void storeObject(int field, Object val)
    {
        // Each store marks the field loaded and stored, so getData(false) sends it back and fetch
        // does not load it again.
        _data.values[field] = val;
        _data.loaded.set(field);
        _stored.set(field);
    }

    public Object getVersion()
    {
        return _data.version;
    }

    public void setVersion(Object version)
    {
        _data.version = version;
    }

    public void setNextVersion(Object version)
    {
        _data.nextVersion = version;
        // hasNextVersion tells a next version set to null apart from none set.
        _data.hasNextVersion = true;
    }

    public Object getIntermediate(int field)
    {
        return _intermediate[field];
    }

    public void setIntermediate(int field, Object val)
    {
        _intermediate[field] = val;
    }

    public Object setImplData(int field, Object data, boolean retain)
    {
        // Returns the data that the new data replaces.
        Object prev = _impl[field];
        _impl[field] = data;
        return prev;
    }

    /**
     * A plain empty container for the field's declared type: values
     * loaded here are sent to the client, which makes its own proxies.
     */
    public Object newProxy(int field)
    {
        ProxyManager mgr = _pm.getConfiguration().getProxyManagerInstance();
        Class type = _meta.getField(field).getDeclaredType();
        // Maps are tested before collections. The proxy is made with the field's comparator and
        // then copied, and a field of any other type gets null.
        if (Map.class.isAssignableFrom(type))
            return mgr.copy(mgr.newMapProxy(type,
                _meta.getField(field).getComparator()));
        if (Collection.class.isAssignableFrom(type))
            return mgr.copy(mgr.newCollectionProxy(type,
                _meta.getField(field).getComparator()));
        return null;
    }
}
