package kodo.util;

import java.util.AbstractCollection;
import java.util.Iterator;

import kodo.runtime.KodoStateManager;

/**
 * A large result set collection field value: its elements stay in the
 * datastore and are queried on demand through {@link #count},
 * {@link #has} and {@link #itr}. Additions and removals are only
 * recorded in the change tracker.
 */
public abstract class AbstractLRSProxyCollection
    extends AbstractCollection
    implements Proxy
{
    private final Class _elementType;
    private final ChangeTracker _ct;
    private KodoStateManager _sm = null;
    private int _field = -1;

    /**
     * @param elementType the declared element type
     * @param ordered whether the collection keeps an order
     */
    protected AbstractLRSProxyCollection(Class elementType, boolean ordered)
    {
        _elementType = elementType;
        _ct = new CollectionChangeTracker(this, false, ordered);
        // counting the elements is a query, so tracking never turns itself off
        _ct.setAutoOff(false);
    }

    public ChangeTracker getChangeTracker()
    {
        return _ct;
    }

    public KodoStateManager getOwner()
    {
        return _sm;
    }

    public int getOwnerField()
    {
        return _field;
    }

    public void setOwner(KodoStateManager sm, int field)
    {
        _sm = sm;
        _field = field;
    }

    public int size()
    {
        throw new UnsupportedOperationException("#5");
    }

    public boolean contains(Object o)
    {
        throw new UnsupportedOperationException("#5");
    }

    public Iterator iterator()
    {
        throw new UnsupportedOperationException("#5");
    }

    public boolean add(Object o)
    {
        throw new UnsupportedOperationException("#5");
    }

    public boolean remove(Object o)
    {
        throw new UnsupportedOperationException("#5");
    }

    /**
     * Return the number of elements in the datastore.
     */
    protected abstract int count();

    /**
     * Return whether the datastore holds the given element.
     */
    protected abstract boolean has(Object o);

    /**
     * Return an iterator over the elements in the datastore. It must be
     * closed through {@link com.belridex.util.Closeable} if not exhausted.
     */
    protected abstract Iterator itr();
}
