package kodo.beans;

/**
 *  <p>Interface used to obtain {@link ClassAccessor}s, which retrieve
 *  and update property values.</p>
 *
 */
public interface ClassAccessorFactory {

    /**
     *  Get an accessor for the given object.  The given object may be
     *  a {@link java.lang.Class Class} or an instance.
     */
    public ClassAccessor getClassAccessor(Object object);
}
