package kodo.test;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The state manager plumbing of the test persistent classes, as the
 * enhancer writes it into the least-derived persistent class. Not
 * persistent itself; each subclass implements
 * {@link PersistenceCapable} and its field switches by hand.
 */
public abstract class PCBase {

    /**
     * A null state manager means the instance is transient. Every query below then answers null or
     * false without asking anyone.
     */
    protected transient StateManager jdoStateManager = null;
    /**
     * Holds a JDO flag value: LOAD_REQUIRED (1), READ_OK (-1) or READ_WRITE_OK (0). Reads are
     * mediated only when it is above 0, and writes whenever it is not 0.
     */
    protected transient byte jdoFlags = 0;

    private PersistenceCapable pc() {
        return (PersistenceCapable) this;
    }

    /**
     * Mediate a read of the given field, as an enhanced getter does; the
     * state manager replaces the field's value when it loads it.
     */
    protected final void jdoRead(int field) {
        // The value getObjectField returns is dropped. The caller reads the field itself
        // afterwards, so the manager must have stored the value through jdoReplaceField.
        if (jdoFlags > 0 && jdoStateManager != null
            && !jdoStateManager.isLoaded(pc(), field))
            jdoStateManager.getObjectField(pc(), field, null);
    }

    /**
     * Mediate a write of the given field, as an enhanced setter does.
     * Return false if the caller must assign the field itself.
     */
    protected final boolean jdoWrite(int field, Object val) {
        // The field was not assigned here, so the caller must assign it.
        if (jdoFlags == 0 || jdoStateManager == null)
            return false;
        jdoStateManager.setObjectField(pc(), field, null, val);
        return true;
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getPersistenceManager(pc());
    }

    /**
     * The first binding checks that the manager is authorized. Every later change is left to the
     * current manager, which returns the manager to keep.
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm) {
        if (jdoStateManager != null)
            jdoStateManager = jdoStateManager.replacingStateManager(pc(), sm);
        else {
            JDOImplHelper.checkAuthorizedStateManager(sm);
            jdoStateManager = sm;
            // Until the manager replaces the flags, every read of an unloaded field goes through
            // it.
            jdoFlags = PersistenceCapable.LOAD_REQUIRED;
        }
    }

    /**
     * With no manager the flags stay as they are.
     */
    public final void jdoReplaceFlags() {
        if (jdoStateManager != null)
            jdoFlags = jdoStateManager.replacingFlags(pc());
    }

    public final void jdoProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pc().jdoProvideField(fields[i]);
    }

    public final void jdoReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pc().jdoReplaceField(fields[i]);
    }

    /**
     * Bind a new instance to the given state manager, for
     * jdoNewInstance.
     */
    protected static PersistenceCapable jdoInit(PCBase pc, StateManager sm) {
        // A new instance starts with LOAD_REQUIRED, so its first reads ask the given manager.
        pc.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
        pc.jdoStateManager = sm;
        return (PersistenceCapable) pc;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        // Relies on the concrete class's jdoNewInstance(StateManager) returning a PCBase.
        PCBase pc = (PCBase) pc().jdoNewInstance(sm);
        // This does nothing under datastore identity. Application identity overrides the key-field
        // methods.
        pc.jdoCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable) pc;
    }

    // Datastore identity: no key fields. Application identity overrides.

    public Object jdoNewObjectIdInstance() {
        return null;
    }

    public Object jdoNewObjectIdInstance(Object key) {
        return null;
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(
        PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(
        PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) {
    }

    protected void jdoCopyKeyFieldsFromObjectId(Object oid) {
    }

    public void jdoCopyFields(Object pc, int[] fields) {
        throw new JDOUnsupportedOptionException("jdoCopyFields");
    }

    public final void jdoMakeDirty(String field) {
        if (jdoStateManager != null)
            jdoStateManager.makeDirty(pc(), field);
    }

    public final Object jdoGetObjectId() {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getObjectId(pc());
    }

    public final Object jdoGetTransactionalObjectId() {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getTransactionalObjectId(pc());
    }

    public final Object jdoGetVersion() {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getVersion(pc());
    }

    public final boolean jdoIsDirty() {
        return jdoStateManager != null && jdoStateManager.isDirty(pc());
    }

    public final boolean jdoIsTransactional() {
        return jdoStateManager != null
            && jdoStateManager.isTransactional(pc());
    }

    public final boolean jdoIsPersistent() {
        return jdoStateManager != null && jdoStateManager.isPersistent(pc());
    }

    public final boolean jdoIsNew() {
        return jdoStateManager != null && jdoStateManager.isNew(pc());
    }

    public final boolean jdoIsDeleted() {
        return jdoStateManager != null && jdoStateManager.isDeleted(pc());
    }

    public final boolean jdoIsDetached() {
        // Detachment is never reported, even when a manager is set.
        return false;
    }
}
