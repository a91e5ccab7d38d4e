package kodo.util;

/**
 * Decides which class loader is used to load classes and metadata
 * resources.
 */
public interface ClassResolver
{
    /**
     * Return the class loader to use.
     *
     * @param context the class the load is done for, or null
     * @param envLoader the loader of the persistence manager's environment,
     * or null
     */
    public ClassLoader getClassLoader(Class context, ClassLoader envLoader);
}
