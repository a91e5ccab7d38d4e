package kodo.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link ClassResolver} following the order of class loaders of the JDO
 * specification: the loader of the context class, then the current
 * thread's context class loader, then the environment loader of the
 * persistence manager.
 */
public class SpecClassResolver
    implements ClassResolver
{
    public ClassLoader getClassLoader(Class context, ClassLoader envLoader)
    {
        // A null context gives a null first entry, which the loop below skips like any other
        // missing loader.
        ClassLoader[] order = new ClassLoader[]{
            (context == null) ? null : context.getClassLoader(),
            Thread.currentThread().getContextClassLoader(),
            envLoader,
        };

        // a loader that is a parent of one already listed finds nothing new,
        // since loaders ask their parents first
        List loaders = new ArrayList(3);
        // Order matters: a loader that comes later and is a parent of an earlier one is dropped,
        // never the earlier one.
        for (int i = 0; i < order.length; i++)
            if (order[i] != null && !isAncestorOfAny(order[i], loaders))
                loaders.add(order[i]);

        // With no context class, no thread context loader and no environment loader, fall back to
        // the system loader.
        if (loaders.isEmpty())
            return ClassLoader.getSystemClassLoader();
        // A single loader is returned as it is, without a wrapper.
        if (loaders.size() == 1)
            return (ClassLoader) loaders.get(0);
        return new MultiLoader((ClassLoader[]) loaders.toArray
            (new ClassLoader[loaders.size()]));
    }

    /**
     * True when the loader is one of the listed loaders or a parent of one. Identity is compared,
     * so a loader listed twice is also dropped.
     */
    private static boolean isAncestorOfAny(ClassLoader loader, List loaders)
    {
        for (int i = 0; i < loaders.size(); i++)
            for (ClassLoader cur = (ClassLoader) loaders.get(i); cur != null;
                cur = cur.getParent())
                if (cur == loader)
                    return true;
        return false;
    }

    /**
     * A loader that tries each of the given loaders in turn.
     */
    private static class MultiLoader
        extends ClassLoader
    {
        private final ClassLoader[] _loaders;

        public MultiLoader(ClassLoader[] loaders)
        {
            // A null parent means only the bootstrap loader is asked before findClass tries each
            // loader in turn.
            super(null);
            _loaders = loaders;
        }

        protected Class findClass(String name)
            throws ClassNotFoundException
        {
            for (int i = 0; i < _loaders.length; i++) {
                try {
                    // The first loader that finds the class wins. A miss moves on to the next
                    // loader.
                    return _loaders[i].loadClass(name);
                } catch (ClassNotFoundException cnfe) {
                }
            }
            throw new ClassNotFoundException(name);
        }

        protected URL findResource(String name)
        {
            URL url;
            for (int i = 0; i < _loaders.length; i++)
                if ((url = _loaders[i].getResource(name)) != null)
                    return url;
            return null;
        }

        protected Enumeration findResources(String name)
            throws IOException
        {
            // Insertion order keeps the first loader's resources first. The set drops a URL found
            // again through a shared parent.
            Set urls = new LinkedHashSet();
            for (int i = 0; i < _loaders.length; i++)
                urls.addAll(Collections.list(_loaders[i].getResources(name)));
            return Collections.enumeration(urls);
        }
    }
}
