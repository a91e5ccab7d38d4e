package kodo.beans;

/**
 *  Helper class for accessing class fields.
 *
 */
public interface ClassAccessor {

    /**
     *  Get the class this accessor represents.
     */
    public Class getType();

    /**
     *  Get field accessors for every field on this class.  Note that
     *  if the {@link #getType type} for this class is a primitive (not
     *  an object), the return value is undefined.
     */
    public FieldAccessor[] getFieldAccessors();

    /**
     *  This instance is equal to the given object if they have the
     *  same {@link #getClass class} and the same {@link #getType type}.
     */
    public boolean equals(Object other);

	/**
	 *  Hashcode for this accessor.
	 */
	public int hashCode();
}
