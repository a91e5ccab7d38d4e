package kodo.beans;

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
     *  One {@link StateFieldAccessor} per persistent field of the class
     *  metadata.
     */
    public FieldAccessor[] getFieldAccessors() {
        throw new UnsupportedOperationException("#9");
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
            && ((StateClassAccessor) other)._type == _type;
    }

    public int hashCode() {
        return _type.hashCode();
    }
}
