package kodo.beans;

/**
 *  <p>{@link FieldAccessor} of a persistent field, read and written
 *  through the state manager of the instance.</p>
 *
 */
class StateFieldAccessor
    implements FieldAccessor {

    private final ClassAccessor _owner;
    private final String _name;
    private final Class _type;

    /**
     *  @param owner the accessor of the class declaring the field
     *  @param name the field name
     *  @param type the field type
     */
    public StateFieldAccessor(ClassAccessor owner, String name, Class type) {
        _owner = owner;
        _name = name;
        _type = type;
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

    public Object getValue(Object object) {
        throw new UnsupportedOperationException("#9");
    }

    public void setValue(Object object, Object value) {
        throw new UnsupportedOperationException("#9");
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
