package kodo.beans;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 *  <p>{@link FieldAccessor} of a persistent field, read and written
 *  through the state manager of the instance.</p>
 *
 */
class StateFieldAccessor
    implements FieldAccessor {

    private static final Localizer _loc = Localizer.forPackage
        (StateFieldAccessor.class);

    private final ClassAccessor _owner;
    private final String _name;
    private final Class _type;
    private final int _index;

    /**
     *  @param owner the accessor of the class listing the field
     *  @param name the field name
     *  @param type the field type
     *  @param index the field number the state manager knows the field by
     */
    public StateFieldAccessor(ClassAccessor owner, String name, Class type,
        int index) {
        _owner = owner;
        _name = name;
        _type = type;
        _index = index;
    }

    public String getName() {
        return _name;
    }

    public ClassAccessor getClassAccessor() {
        return _owner;
    }

    public Class getType() {
        return _type;
    }

    /**
     *  The field's value, loaded by the state manager if need be; a
     *  primitive value comes boxed.
     */
    public Object getValue(Object object) {
        return getStateManager(object).fetchField(_index, true);
    }

    /**
     *  Set the field through the state manager, as an enhanced setter
     *  does, so the field becomes dirty. A primitive field takes its
     *  boxed value.
     */
    public void setValue(Object object, Object value) {
        KodoStateManager ksm = getStateManager(object);
        StateManager sm = (StateManager) ksm;
        PersistenceCapable pc = (PersistenceCapable) object;
        if (_type == boolean.class)
            sm.setBooleanField(pc, _index, ksm.fetchBoolean(_index),
                ((Boolean) value).booleanValue());
        else if (_type == char.class)
            sm.setCharField(pc, _index, ksm.fetchChar(_index),
                ((Character) value).charValue());
        else if (_type == byte.class)
            sm.setByteField(pc, _index, ksm.fetchByte(_index),
                ((Number) value).byteValue());
        else if (_type == short.class)
            sm.setShortField(pc, _index, ksm.fetchShort(_index),
                ((Number) value).shortValue());
        else if (_type == int.class)
            sm.setIntField(pc, _index, ksm.fetchInt(_index),
                ((Number) value).intValue());
        else if (_type == long.class)
            sm.setLongField(pc, _index, ksm.fetchLong(_index),
                ((Number) value).longValue());
        else if (_type == float.class)
            sm.setFloatField(pc, _index, ksm.fetchFloat(_index),
                ((Number) value).floatValue());
        else if (_type == double.class)
            sm.setDoubleField(pc, _index, ksm.fetchDouble(_index),
                ((Number) value).doubleValue());
        else if (_type == String.class)
            sm.setStringField(pc, _index, ksm.fetchString(_index),
                (String) value);
        else
            sm.setObjectField(pc, _index, ksm.fetchObject(_index), value);
    }

    /**
     *  The state manager of the given instance; a user exception if no
     *  persistence manager manages it.
     */
    private static KodoStateManager getStateManager(Object object) {
        KodoPersistenceManager pm = (KodoPersistenceManager)
            JDOHelper.getPersistenceManager(object);
        KodoStateManager sm = (pm == null) ? null
            : pm.getStateManager(object);
        if (sm == null)
            throw new UserException(_loc.get("not-managed"), object);
        return sm;
    }

    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass())
            return false;
        StateFieldAccessor fa = (StateFieldAccessor) other;
        return fa._name.equals(_name) && fa._type == _type
            && fa._owner.equals(_owner);
    }

    public int hashCode() {
        return _name.hashCode() ^ _owner.hashCode();
    }
}
