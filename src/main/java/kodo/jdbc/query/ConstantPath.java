package kodo.jdbc.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kodo.meta.FieldMetaData;
import kodo.query.Path;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.UserException;

/**
 * A path through the fields of a constant's value, such as <code>param.field</code>.
 */
class ConstantPath
    extends Constant
    implements Path
{
    private final Constant _constant;
    private final List _fields = new ArrayList();
    private Object _val = null;

    public ConstantPath(Constant constant) {
        _constant = constant;
    }

    public void get(FieldMetaData field) {
        _fields.add(field);
    }

    /**
     * The value at the end of the path, as of the last calculateValue.
     */
    public Object getValue() {
        return _val;
    }

    /**
     * Follow the fields from the constant's value: through the state
     * manager of a managed object, else from the field itself. A null on
     * the way gives null.
     */
    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        // The wrapped constant is calculated first, since the value of a wrapped path is only set
        // by calculateValue.
        _constant.calculateValue(pm, params, null);
        Object val = _constant.getValue();
        FieldMetaData fmd;
        for (int i = 0; val != null && i < _fields.size(); i++) {
            fmd = (FieldMetaData) _fields.get(i);
            // A managed object is read through its state manager by field index; any other object
            // is read by reflection on the field name.
            KodoStateManager sm = pm.getStateManager(val);
            if (sm != null)
                val = sm.fetchField(fmd.getIndex(), true);
            else
                val = getField(val, fmd.getName());
        }
        // This must be set before super.calculateValue, which reads getValue().
        _val = val;
        super.calculateValue(pm, params, other);
    }

    private static Object getField(Object obj, String name) {
        // This walks up the class hierarchy, so fields declared in superclasses are found;
        // setAccessible allows private fields.
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException nsfe) {
                // try the superclass
            } catch (IllegalAccessException iae) {
                throw new UserException(iae.toString(), iae);
            }
        }
        // If no class in the hierarchy declares the field, a UserException naming class.field is
        // thrown.
        throw new UserException(obj.getClass().getName() + "." + name);
    }

    public void clearParameters() {
        _constant.clearParameters();
        _val = null;
        // This clears the wrapped constant, the path value and the datastore form, so nothing from
        // old parameters remains.
        super.clearParameters();
    }
}
