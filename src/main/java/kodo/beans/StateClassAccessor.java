package kodo.beans;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.spi.JDOImplHelper;

import kodo.util.ImplHelper;

/**
 *  <p>{@link ClassAccessor} over the persistent fields of a class, read
 *  and written through the state manager of each instance.</p>
 *
 */
public class StateClassAccessor
    implements ClassAccessor {

    private final Class _type;

    /**
     *  @param classOrInstance the class, or an instance of it
     */
    public StateClassAccessor(Object classOrInstance) {
        _type = (classOrInstance instanceof Class) ? (Class) classOrInstance
            : classOrInstance.getClass();
    }

    public Class getType() {
        return _type;
    }

    /**
     *  One {@link StateFieldAccessor} per managed field of the class, as
     *  the class and its persistent superclasses register their fields
     *  with JDO: superclass fields first, each with the field number the
     *  class uses with its state manager.
     */
    public FieldAccessor[] getFieldAccessors() {
        List fields = new ArrayList();
        try {
            // registration happens when the class is initialized
            addFields(Class.forName(_type.getName(), true,
                _type.getClassLoader()), fields);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(_type.getName());
        }
        return (FieldAccessor[]) fields.toArray
            (new FieldAccessor[fields.size()]);
    }

    /**
     *  Add the accessors of the fields of the given class to the list,
     *  after those of its persistent superclasses.
     */
    private void addFields(Class cls, List fields) {
        JDOImplHelper helper = ImplHelper.getJDOHelper();
        Class sup = helper.getPersistenceCapableSuperclass(cls);
        if (sup != null)
            addFields(sup, fields);
        String[] names = helper.getFieldNames(cls);
        Class[] types = helper.getFieldTypes(cls);
        for (int i = 0; i < names.length; i++)
            fields.add(new StateFieldAccessor(this, names[i], types[i],
                fields.size()));
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
            && ((StateClassAccessor) other)._type == _type;
    }

    public int hashCode() {
        return _type.hashCode();
    }
}
