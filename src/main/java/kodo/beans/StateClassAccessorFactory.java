package kodo.beans;

/**
 *  <p>Returns {@link StateClassAccessor}s as
 *  {@link ClassAccessorFactory#getClassAccessor ClassAccessors}.</p>
 *
 */
public class StateClassAccessorFactory
    implements ClassAccessorFactory {

    /**
     *  Returns a new instance of {@link StateClassAccessor}.
     */
    public ClassAccessor getClassAccessor(Object object) {
        // Each call returns a new accessor, so callers never share one instance.
        return new StateClassAccessor(object);
    }
}
