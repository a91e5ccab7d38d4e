package kodo.beans;

/**
 *  Provides access to a particular field on a class.
 *
 */
public interface FieldAccessor {

    /**
     *  The name of this field.
     */
    public String getName();

    /**
     *  The accessor of the class on which this field resides.
     */
    public ClassAccessor getClassAccessor();

    /**
     *  The field's type.
     */
    public Class getType();

    /**
     *  Gets the field's value from the given object.
     */
    public Object getValue(Object object);

    /**
     *  Sets the field's value within the given object.
     */
    public void setValue(Object object, Object value);

    /**
     *  This field accessor matches another if both are instances of the
     *  same class and the two have the same {@link #getName name},
     *  {@link #getType type}, and {@link #getClassAccessor
     *  class accessor}.
     */
    public boolean equals(Object other);

	/**
	 *  Hash code for this accessor.
	 */
	public int hashCode();
}
