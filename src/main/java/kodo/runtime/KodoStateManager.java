package kodo.runtime;

import java.util.BitSet;

import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;

/**
 * The state of one managed instance, as seen by the store and the
 * mappings. Field numbers are metadata field indexes. The store methods
 * set a loaded value without dirtying the field.
 */
public interface KodoStateManager {

    /**
     * Return the persistence manager managing the instance.
     */
    public KodoPersistenceManager getPersistenceManager();

    /**
     * Return the managed instance.
     */
    public PersistenceCapable getPersistenceCapable();

    /**
     * Return the metadata of the instance's class.
     */
    public ClassMetaData getMetaData();

    /**
     * Return the state manager owning this embedded instance, or null for
     * a first-class instance.
     */
    public KodoStateManager getOwner();

    /**
     * Return the object id.
     *
     * @param current true for the current (transactional) id, false for
     * the original one
     * @param assign true to assign an id if there is none yet
     */
    public Object getObjectId(boolean current, boolean assign);

    /**
     * Set the transactional object id, e.g. once an auto-increment key
     * is known.
     */
    public void setTransactionalObjectId(Object oid);

    /**
     * Called by the store once it knows the class of the datastore record
     * of this state manager's object id: create the instance of that
     * class, take its metadata, and enter the given state. Must come
     * before any store method.
     */
    public void initialize(Class type, JDOState state);

    /**
     * Return the lifecycle state.
     */
    public JDOState getJDOState();

    public boolean isNew();

    public boolean isDeleted();

    /**
     * Return true if the instance has been flushed in this transaction.
     */
    public boolean isFlushed();

    /**
     * Return the set of dirty fields.
     */
    public BitSet getDirty();

    /**
     * Return the set of fields flushed in this transaction.
     */
    public BitSet getFlushed();

    /**
     * Return the set of loaded fields.
     */
    public BitSet getLoaded();

    /**
     * Typed getters of a field's value, one for each primitive plus String and Object. Each pairs
     * with the store method of the same type.
     */
    public boolean fetchBoolean(int field);

    public byte fetchByte(int field);

    public char fetchChar(int field);

    public short fetchShort(int field);

    /**
     * The field argument is a metadata field index, as in the type comment.
     */
    public int fetchInt(int field);

    public long fetchLong(int field);

    public float fetchFloat(int field);

    public double fetchDouble(int field);

    public String fetchString(int field);

    public Object fetchObject(int field);

    /**
     * Return the value of any field, boxed.
     */
    public Object fetch(int field);

    /**
     * Return the value of any field, boxed.
     *
     * @param load true to load the field first if it is not loaded
     */
    public Object fetchField(int field, boolean load);

    /**
     * These are the store methods from the type comment: the value counts as loaded, not as a
     * change.
     */
    public void storeBoolean(int field, boolean val);

    public void storeByte(int field, byte val);

    public void storeChar(int field, char val);

    public void storeShort(int field, short val);

    public void storeInt(int field, int val);

    public void storeLong(int field, long val);

    public void storeFloat(int field, float val);

    public void storeDouble(int field, double val);

    public void storeString(int field, String val);

    /**
     * newProxy gives an empty change-tracking collection or map for the field.
     */
    public void storeObject(int field, Object val);

    /**
     * Return the optimistic version of the instance.
     */
    public Object getVersion();

    /**
     * Set the optimistic version of the instance.
     */
    public void setVersion(Object version);

    /**
     * Set the version the instance will have once the current flush
     * succeeds.
     */
    public void setNextVersion(Object version);

    /**
     * Return the value held for the field between selecting and
     * resolving it, e.g. a related oid.
     */
    public Object getIntermediate(int field);

    /**
     * Set the value held for the field between selecting and resolving it.
     */
    public void setIntermediate(int field, Object val);

    /**
     * Set implementation data for the field; return the previous data.
     *
     * @param retain whether to keep the data beyond the transaction
     */
    public Object setImplData(int field, Object data, boolean retain);

    /**
     * Return a new empty change-tracking collection or map for the field.
     */
    public Object newProxy(int field);
}
