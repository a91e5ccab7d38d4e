package kodo.runtime;

import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;
import kodo.util.ProxyManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * The state manager of one instance managed by a
 * {@link PersistenceManagerImpl}. It mediates every field access of the
 * instance (the instance's flags always say load-required), loads fields
 * through the store manager, tracks dirty fields, and moves the instance
 * through the {@link JDOState}s. Field values pass between the instance
 * and this state manager boxed, one at a time.
 */
public class StateManagerImpl
    implements KodoStateManager, StateManager,
    PersistenceCapable.ObjectIdFieldConsumer {

    private static final Localizer _loc = Localizer.forPackage
        (StateManagerImpl.class);

    private final PersistenceManagerImpl _pm;
    private ClassMetaData _meta;
    private PersistenceCapable _pc = null;
    /**
     * _origOid is the id before this transaction's changes and _oid is the current one. They
     * differ only after setTransactionalObjectId on an instance that is not new.
     */
    private Object _oid;
    private Object _origOid;
    private JDOState _state = JDOState.TRANSIENT;
    /**
     * Bit sets indexed by the field numbers of _meta: the loaded fields, the fields written this
     * transaction, and which of those are already flushed.
     */
    private BitSet _loaded = null;
    private BitSet _dirty = null;
    private BitSet _flushed = null;
    private boolean _isFlushed = false;
    private Object _version = null;
    private Object _nextVersion = null;
    /**
     * The version before the first flush of this transaction, put back on rollback.
     */
    private Object _saveVersion = null;
    private Object[] _saved = null;
    private BitSet _savedLoaded = null;
    private Object[] _intermediates = null;
    private Object[] _implData = null;
    private BitSet _retainImplData = null;

    // the owner of an embedded instance and its embedding field
    private KodoStateManager _owner = null;
    private int _ownerField = -1;

    // the value passing between the instance and this state manager
    private Object _val = null;

    /**
     * Constructor.
     *
     * @param oid the object id, or null for a transient instance
     * @param meta the metadata of the instance's class, or of a
     * superclass until {@link #initialize} names the class
     */
    public StateManagerImpl(PersistenceManagerImpl pm, Object oid,
        ClassMetaData meta) {
        _pm = pm;
        _oid = oid;
        _origOid = oid;
        _meta = meta;
    }

    /////////////////////////////////////
    // Lifecycle, called by the manager
    /////////////////////////////////////

    public void initialize(Class type, JDOState state) {
        // The constructor may have been given a superclass's metadata; field indexes must come
        // from the exact class's metadata.
        if (type != _meta.getDescribedType())
            _meta = _pm.getConfiguration().getMetaDataRepository().
                getMetaData(type, _pm.getClassLoader(), true);
        PersistenceCapable pc;
        try {
            // newInstance needs the class registered with JDOImplHelper, which happens during
            // class initialization.
            pc = JDOImplHelper.getInstance().newInstance(type, this, _oid);
        } catch (JDOFatalUserException fue) {
            // the class has not registered itself yet: initialize it
            try {
                // Forcing initialization registers the class. If the class cannot be loaded, the
                // original error is thrown.
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException cnfe) {
                throw fue;
            }
            pc = JDOImplHelper.getInstance().newInstance(type, this, _oid);
        }
        attach(pc, false);
        setState(state);
    }

    /**
     * Manage the given transient instance.
     *
     * @param all true if all its fields count as loaded
     */
    private void attach(PersistenceCapable pc, boolean all) {
        _pc = pc;
        int fields = _meta.getFields().length;
        _loaded = new BitSet(fields);
        _dirty = new BitSet(fields);
        _flushed = new BitSet(fields);
        FieldMetaData[] fmds = _meta.getFields();
        // Primary key and non-persistent fields never load from the store, so they count as loaded
        // from the start.
        for (int i = 0; i < fmds.length; i++)
            if (all || fmds[i].isPrimaryKey()
                || fmds[i].getManagement() != FieldMetaData.MANAGE_PERSISTENT)
                _loaded.set(i);
        // An instance from newInstance already has this state manager; a transient instance passed
        // in gets it installed here.
        if (all)
            pc.jdoReplaceStateManager(this);
        _pm.setStateManager(pc, this);
    }

    /**
     * Make the given transient instance persistent-new.
     */
    void persist(PersistenceCapable pc) {
        attach(pc, true);
        if (_pm.getRestoreValues())
            saveFields();
        persist(_oid);
    }

    /**
     * makePersistent of a managed instance; the object id is used if it
     * becomes persistent.
     */
    void persist(Object oid) {
        JDOState next = _state.persist();
        if (next != _state) {
            _oid = oid;
            _origOid = oid;
            // Every field is marked dirty so the whole instance is written on insert.
            _dirty.set(0, _meta.getFields().length);
            setState(next);
        }
    }

    /**
     * Make the given transient instance transient-clean.
     */
    void makeTransactional(PersistenceCapable pc) {
        attach(pc, true);
        setState(JDOState.TCLEAN);
    }

    /**
     * makeTransactional of a managed instance.
     */
    void makeTransactional() {
        JDOState next = _state.makeTransactional();
        if (next == _state)
            return;
        // a datastore transaction reads the instance afresh
        if (!_pm.getOptimistic())
            clearFields();
        setState(next);
    }

    void makeNontransactional() {
        JDOState next = _state.makeNontransactional();
        // A null transition means the current state cannot become nontransactional, as for a dirty
        // instance.
        if (next == null)
            throw new UserException(_loc.get("dirty-nontrans", _pc), _pc);
        if (next == JDOState.TRANSIENT)
            detach();
        else
            setState(next);
    }

    void makeTransient() {
        if (_state.isDirty())
            throw new UserException(_loc.get("dirty-transient", _pc), _pc);
        detach();
    }

    void delete() {
        JDOState next = _state.delete(_isFlushed);
        if (next == null)
            throw new UserException(_loc.get("not-persistent", _pc), _pc);
        // Fields are saved only when the instance first moves into a dirty state. Once it is
        // dirty, the values already saved are the ones from before the transaction's changes.
        if (next != _state && !_state.isDirty())
            saveFields();
        setState(next);
    }

    void evict() {
        JDOState next = _state.evict();
        if (next != _state) {
            clearFields();
            setState(next);
        }
    }

    /**
     * Reload the default fetch group, dropping any changes.
     */
    void refresh() {
        if (!_state.isPersistent() || _state.isNew() || _state.isDeleted())
            return;
        JDOState next = _state.refresh(isDatastoreTransaction());
        // A hollow instance that stays hollow has nothing loaded to refresh; its fields load on
        // first access.
        if (next == _state && next == JDOState.HOLLOW)
            return;
        clearFields();
        // Dropping the dirty bits keeps the discarded changes from being flushed.
        _dirty.clear();
        setState(next);
        loadFields(getFetchGroupFields(true));
    }

    /**
     * Load the fields of the default fetch group, or all fields.
     */
    void retrieve(boolean dfgOnly) {
        if (!_state.isPersistent() || _state.isDeleted())
            return;
        // The read transition comes before the load, so values a nontransactional instance kept
        // may be cleared and then read afresh.
        beforeRead();
        loadFields(getFetchGroupFields(dfgOnly));
    }

    /**
     * Return true if the datastore still has the instance's record.
     */
    boolean exists() {
        // An empty field set loads nothing; the call only asks whether the record exists.
        return _pm.getStoreManager(false).load(this, new BitSet(),
            _pm.getFetchConfiguration());
    }

    /**
     * Return true if this instance has changes to flush.
     */
    boolean needsFlush() {
        // A deleted instance always needs its delete written, whatever its fields.
        if (_state == JDOState.PDELETED
            || _state == JDOState.PNEWFLUSHEDDELETED)
            return true;
        // A new instance needs its insert once; after that it needs a flush only for fields
        // changed since.
        if (_state == JDOState.PNEW && !_isFlushed)
            return true;
        if (_state != JDOState.PNEW && _state != JDOState.PDIRTY)
            return false;
        // Only fields dirtied since their last flush count. Example: dirty {1, 3} and flushed {1}
        // leave {3}, so the instance needs a flush.
        BitSet unflushed = (BitSet) _dirty.clone();
        unflushed.andNot(_flushed);
        return !unflushed.isEmpty();
    }

    /**
     * The store has written this instance's changes.
     */
    void flushed() {
        // Only the first flush of a transaction saves the version, so rollback restores the
        // version from before any write.
        if (!_isFlushed)
            _saveVersion = _version;
        _isFlushed = true;
        _flushed.or(_dirty);
        // The version set for this write takes effect only once the write is done.
        if (_nextVersion != null) {
            _version = _nextVersion;
            _nextVersion = null;
        }
        setState(_state.flush());
        // A deleted instance gets no proxies and no change tracking.
        if (!_state.isDeleted())
            trackProxies();
    }

    /**
     * After a flush the written changes are forgotten: every loaded
     * collection, map or date field holds a proxy of this instance that
     * tracks changes from now on (#5).
     */
    private void trackProxies() {
        FieldMetaData[] fmds = _meta.getFields();
        for (int i = 0; i < fmds.length; i++) {
            if (!_loaded.get(i))
                continue;
            Object val = fetch(i);
            // A proxy this field already owns only has its tracking restarted.
            if (val instanceof Proxy && Proxies.isOwner((Proxy) val, this, i))
                trackProxy(i, val);
            else if (val instanceof Collection || val instanceof Map
                || val instanceof Date) {
                Object proxy = newProxy(i);
                // Skips fields whose declared type gets no proxy. For example, for a field
                // declared as Object that holds a list, newProxy returns null and isInstance(null)
                // is false.
                if (!fmds[i].getDeclaredType().isInstance(proxy))
                    continue;
                if (proxy instanceof Collection)
                    ((Collection) proxy).addAll((Collection) val);
                else if (proxy instanceof Map)
                    ((Map) proxy).putAll((Map) val);
                else if (proxy instanceof Date)
                    ((Date) proxy).setTime(((Date) val).getTime());
                else
                    continue;
                // The proxy is filled before trackProxy sets its owner and starts tracking, so the
                // copied elements are not counted as changes.
                replaceField(i, proxy);
                trackProxy(i, proxy);
            }
        }
    }

    /**
     * Own the given proxy value of the field and start tracking its
     * changes.
     */
    private void trackProxy(int field, Object val) {
        if (!(val instanceof Proxy))
            return;
        Proxy proxy = (Proxy) val;
        proxy.setOwner(this, field);
        ChangeTracker ct = proxy.getChangeTracker();
        if (ct != null)
            ct.startTracking();
    }

    void commit() {
        JDOState next = _state.commit(_pm.getRetainValues());
        // Bookkeeping is dropped before endState, which may detach the instance or clear its
        // fields.
        endTransaction();
        // After commit the current id is the one the datastore holds.
        _origOid = _oid;
        endState(next);
    }

    void rollback() {
        JDOState next = _state.rollback(_pm.getRestoreValues());
        // Values saved at the first write of a transient transactional instance are put back even
        // without restore-values. Saved values exist only if saveFields ran in this transaction.
        boolean restore = _saved != null && (_pm.getRestoreValues()
            || next == JDOState.TCLEAN);
        if (_isFlushed)
            _version = _saveVersion;
        if (restore) {
            for (int i = 0; i < _saved.length; i++)
                if (_savedLoaded.get(i))
                    replaceField(i, _saved[i]);
            // The saved BitSet itself becomes _loaded. Fields loaded after the save count as
            // unloaded again and are read again on access.
            _loaded = _savedLoaded;
        }
        endTransaction();
        // An id changed in this transaction goes back to the one it had before, unless the
        // instance is leaving management.
        if (_oid != null && !_oid.equals(_origOid)
            && next != JDOState.TRANSIENT)
            setTransactionalObjectId(_origOid);
        endState(next);
    }

    /**
     * Move to the state the end of the transaction leads to.
     */
    private void endState(JDOState next) {
        if (next == JDOState.TRANSIENT)
            detach();
        else {
            if (next == JDOState.HOLLOW)
                clearFields();
            setState(next);
        }
    }

    /**
     * Drop the transaction's bookkeeping.
     */
    private void endTransaction() {
        _dirty.clear();
        _flushed.clear();
        _isFlushed = false;
        _nextVersion = null;
        _saveVersion = null;
        _saved = null;
        _savedLoaded = null;
        // Implementation data survives the transaction only for fields set with retain true.
        if (_implData != null)
            for (int i = 0; i < _implData.length; i++)
                if (!_retainImplData.get(i))
                    _implData[i] = null;
    }

    /**
     * Let the instance go: it becomes transient.
     */
    private void detach() {
        setState(JDOState.TRANSIENT);
        // setState(TRANSIENT) must come first so that replacingFlags answers READ_WRITE_OK; once
        // the state manager is gone, the instance then reads and writes its own fields.
        _pc.jdoReplaceFlags();
        _pc.jdoReplaceStateManager(null);
    }

    private void setState(JDOState state) {
        JDOState prev = _state;
        _state = state;
        // an embedded instance is written with its owner
        if (_owner == null)
            _pm.stateChanged(this, prev, state);
    }

    /**
     * Make this the state manager of the value of the owner's embedded
     * field: the given transient instance (all fields loaded and dirty),
     * or a new instance when pc is null, whose fields are then loaded.
     */
    void embed(KodoStateManager owner, int field, PersistenceCapable pc) {
        _owner = owner;
        _ownerField = field;
        if (pc == null)
            initialize(_meta.getDescribedType(), JDOState.PNONTRANS);
        else {
            attach(pc, true);
            // Every field is dirty so the whole embedded value is written.
            _dirty.set(0, _meta.getFields().length);
            setState(JDOState.PNEW);
        }
    }

    /**
     * Give the transient instances held by embedded fields state managers
     * embedded in this one, before this instance is written.
     */
    void embedValues() {
        FieldMetaData[] fmds = _meta.getFields();
        for (int i = 0; i < fmds.length; i++) {
            // Only loaded embedded fields whose type has metadata can hold instances to embed.
            if (!fmds[i].isEmbedded() || !_loaded.get(i)
                || fmds[i].getTypeMetaData() == null)
                continue;
            Object val = fetch(i);
            // An instance that already has a state manager is left as it is.
            if (val instanceof PersistenceCapable
                && _pm.getStateManager(val) == null)
                _pm.makeEmbedded(val, this, i);
        }
    }

    /**
     * Make persistent the transient instances that the dirty fields reach,
     * as persistence by reachability has it, before this instance is
     * written.
     */
    void persistReachable() {
        if (!_state.isDirty() || _state.isDeleted())
            return;
        FieldMetaData[] fmds = _meta.getFields();
        // Embedded fields of a type with metadata are written with this instance by embedValues,
        // so they are not made persistent on their own.
        for (int i = 0; i < fmds.length; i++)
            if (_dirty.get(i) && (!fmds[i].isEmbedded()
                || fmds[i].getTypeMetaData() == null))
                _pm.persistReachable(fetch(i));
    }

    private boolean isDatastoreTransaction() {
        return _pm.isActive() && !_pm.getOptimistic();
    }

    /**
     * Keep the loaded values, to put back on rollback.
     */
    private void saveFields() {
        FieldMetaData[] fmds = _meta.getFields();
        // The array is indexed by field number. Entries for unloaded fields stay null, and
        // _savedLoaded tells which entries hold saved values.
        _saved = new Object[fmds.length];
        for (int i = 0; i < fmds.length; i++)
            if (_loaded.get(i))
                _saved[i] = fetch(i);
        _savedLoaded = (BitSet) _loaded.clone();
    }

    /**
     * Unload the persistent fields other than the primary key, putting
     * the Java default values in.
     */
    private void clearFields() {
        FieldMetaData[] fmds = _meta.getFields();
        for (int i = 0; i < fmds.length; i++) {
            if (fmds[i].isPrimaryKey()
                || fmds[i].getManagement() != FieldMetaData.MANAGE_PERSISTENT)
                continue;
            // Primitive fields get a boxed zero or false; replacing*Field also turns a null value
            // into the primitive default.
            replaceField(i, defaultValue(fmds[i].getTypeCode()));
            _loaded.clear(i);
        }
        _intermediates = null;
    }

    /**
     * The Java default of a field of the given type code.
     */
    private static Object defaultValue(int typeCode) {
        // For example, an INT field gets Integer 0, and a String or collection field gets null.
        switch (typeCode) {
            case JDOTypes.BOOLEAN:
                return Boolean.FALSE;
            case JDOTypes.BYTE:
                return new Byte((byte) 0);
            case JDOTypes.CHAR:
                return new Character((char) 0);
            case JDOTypes.DOUBLE:
                return new Double(0);
            case JDOTypes.FLOAT:
                return new Float(0);
            case JDOTypes.INT:
                return new Integer(0);
            case JDOTypes.LONG:
                return new Long(0);
            case JDOTypes.SHORT:
                return new Short((short) 0);
            default:
                return null;
        }
    }

    /**
     * Return the unloaded fields of the default fetch group and the active
     * fetch groups, or all unloaded fields.
     */
    private BitSet getFetchGroupFields(boolean dfgOnly) {
        FieldMetaData[] fmds = _meta.getFields();
        BitSet fields = new BitSet(fmds.length);
        FetchConfiguration fetch = _pm.getFetchConfiguration();
        for (int i = 0; i < fmds.length; i++)
            if (!_loaded.get(i) && (!dfgOnly
                || fmds[i].isInDefaultFetchGroup()
                || fetch.hasFetchGroup(fmds[i].getFetchGroup())))
                fields.set(i);
        return fields;
    }

    /**
     * Load the given fields from the store, locking the instance at the
     * read lock level as a fresh load does; the instance must exist.
     */
    private void loadFields(BitSet fields) {
        if (!_pm.getStoreManager(false).load(this, fields,
            _pm.getFetchConfiguration()))
            throw new JDOObjectNotFoundException(_loc.get("not-found",
                _oid), _pc);
        // The lock is taken only after the load succeeds, at the fetch configuration's read lock
        // level.
        _pm.lock(this, _pm.getFetchConfiguration().getReadLockLevel());
    }

    /**
     * Load the given field if needed, with the rest of the default fetch
     * group if it belongs to it.
     */
    private void loadField(int field) {
        if (_loaded.get(field))
            return;
        BitSet fields;
        // A default-fetch-group field brings the rest of its unloaded group in the same load; any
        // other field loads alone.
        if (_meta.getField(field).isInDefaultFetchGroup())
            fields = getFetchGroupFields(true);
        else
            fields = new BitSet();
        fields.set(field);
        loadFields(fields);
    }

    /**
     * Move to the state a read leads to.
     */
    private void beforeRead() {
        // A persistent instance outside a transaction can be read only when nontransactional read
        // is on.
        if (!_state.isTransactional() && _state.isPersistent()
            && !_pm.isActive() && !_pm.getNontransactionalRead())
            throw new UserException(_loc.get("nontrans-read", _pc), _pc);
        readState();
    }

    /**
     * Move to the state a read leads to, without the read checks.
     */
    private void readState() {
        JDOState next = _state.read(isDatastoreTransaction());
        if (next == _state)
            return;
        // a datastore transaction reads its values afresh
        if (_state == JDOState.PNONTRANS)
            clearFields();
        setState(next);
    }

    /**
     * A read of the given field through the instance.
     */
    private void accessingField(int field) {
        // Primary key fields are always loaded and stay readable, even after delete.
        if (_meta.getField(field).isPrimaryKey())
            return;
        if (_state.isDeleted())
            throw new UserException(_loc.get("deleted-read", _pc), _pc);
        beforeRead();
        loadField(field);
    }

    /**
     * A write of the given field through the instance.
     */
    private void settingField(int field, Object val) {
        if (_state.isDeleted())
            throw new UserException(_loc.get("deleted-write", _pc), _pc);
        // A primary key may be set only while the instance is not persistent.
        if (_state.isPersistent() && _meta.getField(field).isPrimaryKey())
            throw new UserException(_loc.get("pk-write", _pc), _pc);

        boolean active = _pm.isActive();
        if (!active && _state.isPersistent()
            && !_pm.getNontransactionalWrite())
            throw new UserException(_loc.get("nontrans-write", _pc), _pc);

        // a persistent instance is read before it is written, so its
        // version is known (an embedded one is read with its owner)
        if (_state.isPersistent() && !_state.isNew() && _owner == null) {
            readState();
            loadField(field);
        }

        JDOState next = _state.write(active);
        if (next != _state) {
            // Saving happens before the new value goes in, so the saved copy holds the values from
            // before the first write.
            saveFields();
            setState(next);
        }
        // Outside an active transaction the write changes only the instance. The field is not
        // marked dirty and is never flushed.
        if (active) {
            _dirty.set(field);
            // Clearing the flushed bit makes needsFlush see a field written again after a flush.
            _flushed.clear(field);
        }
        replaceField(field, val);
        _loaded.set(field);
        // A change to an embedded instance dirties the owner's embedding field, so the owner
        // writes it.
        if (_owner != null)
            ((StateManager) _owner).makeDirty(_owner.getPersistenceCapable(),
                _owner.getMetaData().getField(_ownerField).getName());
    }

    /**
     * Put the given value into the instance's field.
     */
    private void replaceField(int field, Object val) {
        // The value travels through _val: jdoReplaceField calls back the replacing*Field method
        // for the field, which reads it. Clearing it afterwards keeps no reference to the value.
        _val = val;
        _pc.jdoReplaceField(field);
        _val = null;
    }

    /////////////////////
    // KodoStateManager
    /////////////////////

    public KodoPersistenceManager getPersistenceManager() {
        return _pm;
    }

    public PersistenceCapable getPersistenceCapable() {
        return _pc;
    }

    public ClassMetaData getMetaData() {
        return _meta;
    }

    /**
     * The state manager of the instance embedding this one, or null.
     */
    public KodoStateManager getOwner() {
        return _owner;
    }

    public Object getObjectId(boolean current, boolean assign) {
        // assign is not used. current selects the transactional id; otherwise the id from before
        // this transaction's changes is returned.
        return (current) ? _oid : _origOid;
    }

    public void setTransactionalObjectId(Object oid) {
        Object prev = _oid;
        _oid = oid;
        // a new instance's first id never reached the datastore
        if (_state.isNew())
            _origOid = oid;
        _pm.changeObjectId(this, prev, oid);
    }

    public JDOState getJDOState() {
        return _state;
    }

    public boolean isNew() {
        return _state.isNew();
    }

    public boolean isDeleted() {
        return _state.isDeleted();
    }

    public boolean isFlushed() {
        return _isFlushed;
    }

    public BitSet getDirty() {
        return _dirty;
    }

    public BitSet getFlushed() {
        return _flushed;
    }

    public BitSet getLoaded() {
        return _loaded;
    }

    public boolean fetchBoolean(int field) {
        return ((Boolean) fetch(field)).booleanValue();
    }

    public byte fetchByte(int field) {
        return ((Number) fetch(field)).byteValue();
    }

    public char fetchChar(int field) {
        return ((Character) fetch(field)).charValue();
    }

    public short fetchShort(int field) {
        return ((Number) fetch(field)).shortValue();
    }

    public int fetchInt(int field) {
        return ((Number) fetch(field)).intValue();
    }

    public long fetchLong(int field) {
        return ((Number) fetch(field)).longValue();
    }

    public float fetchFloat(int field) {
        return ((Number) fetch(field)).floatValue();
    }

    public double fetchDouble(int field) {
        return ((Number) fetch(field)).doubleValue();
    }

    public String fetchString(int field) {
        return (String) fetch(field);
    }

    public Object fetchObject(int field) {
        return fetch(field);
    }

    /**
     * The field's value as it is in the instance now; nothing is loaded.
     */
    public Object fetch(int field) {
        // jdoProvideField answers through a provided*Field callback, which leaves the value in
        // _val.
        _pc.jdoProvideField(field);
        Object val = _val;
        _val = null;
        return val;
    }

    public Object fetchField(int field, boolean load) {
        // Only a persistent instance loads; a transient one returns what its field holds.
        if (load && !_loaded.get(field) && _state.isPersistent()) {
            beforeRead();
            loadField(field);
        }
        return fetch(field);
    }

    public void storeBoolean(int field, boolean val) {
        storeField(field, (val) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void storeByte(int field, byte val) {
        storeField(field, new Byte(val));
    }

    public void storeChar(int field, char val) {
        storeField(field, new Character(val));
    }

    public void storeShort(int field, short val) {
        storeField(field, new Short(val));
    }

    public void storeInt(int field, int val) {
        storeField(field, new Integer(val));
    }

    public void storeLong(int field, long val) {
        storeField(field, new Long(val));
    }

    public void storeFloat(int field, float val) {
        storeField(field, new Float(val));
    }

    public void storeDouble(int field, double val) {
        storeField(field, new Double(val));
    }

    public void storeString(int field, String val) {
        storeField(field, val);
    }

    public void storeObject(int field, Object val) {
        storeField(field, val);
        // A proxy stored as a field value becomes owned by this field and tracks its changes.
        trackProxy(field, val);
    }

    /**
     * Set a loaded value, not dirtying the field.
     */
    private void storeField(int field, Object val) {
        // Stored values count as loaded from the store. The field is marked loaded but not dirty,
        // and the state is unchanged.
        replaceField(field, val);
        _loaded.set(field);
    }

    public Object getVersion() {
        return _version;
    }

    public void setVersion(Object version) {
        _version = version;
    }

    public void setNextVersion(Object version) {
        _nextVersion = version;
    }

    public Object getIntermediate(int field) {
        // Null until a value is set, and null again after clearFields.
        return (_intermediates == null) ? null : _intermediates[field];
    }

    public void setIntermediate(int field, Object val) {
        if (_intermediates == null)
            _intermediates = new Object[_meta.getFields().length];
        _intermediates[field] = val;
    }

    public Object setImplData(int field, Object data, boolean retain) {
        if (_implData == null) {
            _implData = new Object[_meta.getFields().length];
            _retainImplData = new BitSet();
        }
        Object prev = _implData[field];
        _implData[field] = data;
        if (retain)
            _retainImplData.set(field);
        else
            _retainImplData.clear(field);
        return prev;
    }

    /**
     * A new empty proxy for the field's declared type, not yet owned: it
     * tracks changes once stored as the field's value.
     */
    public Object newProxy(int field) {
        FieldMetaData fmd = _meta.getField(field);
        ProxyManager mgr = _pm.getConfiguration().getProxyManagerInstance();
        Class type = fmd.getDeclaredType();
        // Map is checked first, then Date, then Collection; any other declared type gets no proxy
        // and null is returned.
        if (Map.class.isAssignableFrom(type))
            return mgr.newMapProxy(type, fmd.getComparator());
        if (Date.class.isAssignableFrom(type))
            return mgr.newDateProxy(type);
        if (Collection.class.isAssignableFrom(type))
            return mgr.newCollectionProxy(type, fmd.getComparator());
        return null;
    }

    ////////////////////////////
    // javax.jdo.spi.StateManager
    ////////////////////////////

    /**
     * Every access goes through this state manager while the instance is
     * managed.
     */
    public byte replacingFlags(PersistenceCapable pc) {
        // Only a transient state lets the instance use its fields directly.
        return (_state == JDOState.TRANSIENT)
            ? PersistenceCapable.READ_WRITE_OK
            : PersistenceCapable.LOAD_REQUIRED;
    }

    public StateManager replacingStateManager(PersistenceCapable pc,
        StateManager sm) {
        // Any replacement state manager is accepted.
        return sm;
    }

    public boolean isDirty(PersistenceCapable pc) {
        return _state.isDirty();
    }

    public boolean isTransactional(PersistenceCapable pc) {
        return _state.isTransactional();
    }

    public boolean isPersistent(PersistenceCapable pc) {
        return _state.isPersistent();
    }

    public boolean isNew(PersistenceCapable pc) {
        return _state.isNew();
    }

    public boolean isDeleted(PersistenceCapable pc) {
        return _state.isDeleted();
    }

    public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
        return _pm;
    }

    /**
     * Dirty the named field; a name qualified by its class is accepted.
     */
    public void makeDirty(PersistenceCapable pc, String name) {
        // For example, "a.b.Person.name" becomes "name". A name with no dot is used whole, since
        // lastIndexOf returns -1. An unknown name does nothing.
        FieldMetaData fmd = _meta.getField(name.substring
            (name.lastIndexOf('.') + 1));
        if (fmd != null)
            settingField(fmd.getIndex(), fetchField(fmd.getIndex(),
                _state.isPersistent() && !_state.isDeleted()));
    }

    public Object getObjectId(PersistenceCapable pc) {
        // The id from before this transaction's changes; a transient instance has none.
        return (_state.isPersistent()) ? _origOid : null;
    }

    public Object getTransactionalObjectId(PersistenceCapable pc) {
        return (_state.isPersistent()) ? _oid : null;
    }

    public Object getVersion(PersistenceCapable pc) {
        return _version;
    }

    /**
     * Loads the field if needed; the instance then holds its value.
     */
    public boolean isLoaded(PersistenceCapable pc, int field) {
        accessingField(field);
        // Always true, since accessingField has loaded the field.
        return true;
    }

    public void preSerialize(PersistenceCapable pc) {
        // Serialization gets every field, so all unloaded fields load first.
        retrieve(false);
    }

    public boolean getBooleanField(PersistenceCapable pc, int field,
        boolean cur) {
        accessingField(field);
        return fetchBoolean(field);
    }

    public char getCharField(PersistenceCapable pc, int field, char cur) {
        accessingField(field);
        return fetchChar(field);
    }

    public byte getByteField(PersistenceCapable pc, int field, byte cur) {
        accessingField(field);
        return fetchByte(field);
    }

    public short getShortField(PersistenceCapable pc, int field, short cur) {
        accessingField(field);
        return fetchShort(field);
    }

    public int getIntField(PersistenceCapable pc, int field, int cur) {
        accessingField(field);
        return fetchInt(field);
    }

    public long getLongField(PersistenceCapable pc, int field, long cur) {
        accessingField(field);
        return fetchLong(field);
    }

    public float getFloatField(PersistenceCapable pc, int field, float cur) {
        accessingField(field);
        return fetchFloat(field);
    }

    public double getDoubleField(PersistenceCapable pc, int field,
        double cur) {
        accessingField(field);
        return fetchDouble(field);
    }

    public String getStringField(PersistenceCapable pc, int field,
        String cur) {
        accessingField(field);
        return fetchString(field);
    }

    public Object getObjectField(PersistenceCapable pc, int field,
        Object cur) {
        accessingField(field);
        return fetchObject(field);
    }

    public void setBooleanField(PersistenceCapable pc, int field,
        boolean cur, boolean val) {
        settingField(field, (val) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setCharField(PersistenceCapable pc, int field, char cur,
        char val) {
        settingField(field, new Character(val));
    }

    public void setByteField(PersistenceCapable pc, int field, byte cur,
        byte val) {
        settingField(field, new Byte(val));
    }

    public void setShortField(PersistenceCapable pc, int field, short cur,
        short val) {
        settingField(field, new Short(val));
    }

    public void setIntField(PersistenceCapable pc, int field, int cur,
        int val) {
        settingField(field, new Integer(val));
    }

    public void setLongField(PersistenceCapable pc, int field, long cur,
        long val) {
        settingField(field, new Long(val));
    }

    public void setFloatField(PersistenceCapable pc, int field, float cur,
        float val) {
        settingField(field, new Float(val));
    }

    public void setDoubleField(PersistenceCapable pc, int field, double cur,
        double val) {
        settingField(field, new Double(val));
    }

    public void setStringField(PersistenceCapable pc, int field, String cur,
        String val) {
        settingField(field, val);
    }

    public void setObjectField(PersistenceCapable pc, int field, Object cur,
        Object val) {
        settingField(field, val);
    }

    public void providedBooleanField(PersistenceCapable pc, int field,
        boolean val) {
        _val = (val) ? Boolean.TRUE : Boolean.FALSE;
    }

    public void providedCharField(PersistenceCapable pc, int field,
        char val) {
        _val = new Character(val);
    }

    public void providedByteField(PersistenceCapable pc, int field,
        byte val) {
        _val = new Byte(val);
    }

    public void providedShortField(PersistenceCapable pc, int field,
        short val) {
        _val = new Short(val);
    }

    public void providedIntField(PersistenceCapable pc, int field, int val) {
        _val = new Integer(val);
    }

    public void providedLongField(PersistenceCapable pc, int field,
        long val) {
        _val = new Long(val);
    }

    public void providedFloatField(PersistenceCapable pc, int field,
        float val) {
        _val = new Float(val);
    }

    public void providedDoubleField(PersistenceCapable pc, int field,
        double val) {
        _val = new Double(val);
    }

    public void providedStringField(PersistenceCapable pc, int field,
        String val) {
        _val = val;
    }

    public void providedObjectField(PersistenceCapable pc, int field,
        Object val) {
        _val = val;
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int field) {
        // A null value gives false; the numeric methods below give 0.
        return _val != null && ((Boolean) _val).booleanValue();
    }

    public char replacingCharField(PersistenceCapable pc, int field) {
        return (_val == null) ? 0 : ((Character) _val).charValue();
    }

    public byte replacingByteField(PersistenceCapable pc, int field) {
        return (_val == null) ? 0 : ((Number) _val).byteValue();
    }

    public short replacingShortField(PersistenceCapable pc, int field) {
        return (_val == null) ? 0 : ((Number) _val).shortValue();
    }

    public int replacingIntField(PersistenceCapable pc, int field) {
        return (_val == null) ? 0 : ((Number) _val).intValue();
    }

    public long replacingLongField(PersistenceCapable pc, int field) {
        return (_val == null) ? 0 : ((Number) _val).longValue();
    }

    public float replacingFloatField(PersistenceCapable pc, int field) {
        return (_val == null) ? 0 : ((Number) _val).floatValue();
    }

    public double replacingDoubleField(PersistenceCapable pc, int field) {
        return (_val == null) ? 0 : ((Number) _val).doubleValue();
    }

    public String replacingStringField(PersistenceCapable pc, int field) {
        return (String) _val;
    }

    public Object replacingObjectField(PersistenceCapable pc, int field) {
        return _val;
    }

    /**
     * JDO 2 detachment is not supported.
     */
    public Object[] replacingDetachedState(Detachable pc, Object[] state) {
        throw new JDOUnsupportedOptionException("replacingDetachedState");
    }

    /////////////////////////
    // ObjectIdFieldConsumer
    /////////////////////////

    public void storeBooleanField(int field, boolean val) {
        // These ObjectIdFieldConsumer methods set key fields as loaded values without dirtying
        // them.
        storeBoolean(field, val);
    }

    public void storeCharField(int field, char val) {
        storeChar(field, val);
    }

    public void storeByteField(int field, byte val) {
        storeByte(field, val);
    }

    public void storeShortField(int field, short val) {
        storeShort(field, val);
    }

    public void storeIntField(int field, int val) {
        storeInt(field, val);
    }

    public void storeLongField(int field, long val) {
        storeLong(field, val);
    }

    public void storeFloatField(int field, float val) {
        storeFloat(field, val);
    }

    public void storeDoubleField(int field, double val) {
        storeDouble(field, val);
    }

    public void storeStringField(int field, String val) {
        storeString(field, val);
    }

    public void storeObjectField(int field, Object val) {
        storeObject(field, val);
    }

    public String toString() {
        return "StateManagerImpl[" + _oid + ", " + _state + "]";
    }
}
