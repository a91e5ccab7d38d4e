package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Default {@link ProxyManager}: proxies are subclasses of the
 * <code>java.util</code> types.
 */
public class ProxyManagerImpl
    implements ProxyManager
{
    public Collection newCollectionProxy(Class type, Comparator compare)
    {
        throw new UnsupportedOperationException("#5");
    }

    public Map newMapProxy(Class type, Comparator compare)
    {
        throw new UnsupportedOperationException("#5");
    }

    public Date newDateProxy(Class type)
    {
        throw new UnsupportedOperationException("#5");
    }

    public Object copy(Object orig)
    {
        throw new UnsupportedOperationException("#5");
    }
}
