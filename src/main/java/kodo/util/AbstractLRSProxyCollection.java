package kodo.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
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

    /**
     * The datastore count, adjusted by the unflushed changes.
     */
    public int size()
    {
        // Example: 10 elements in the datastore, 2 added and 1 removed since tracking started
        // gives 11. Only the count runs a query.
        return count() + _ct.getAdded().size() - _ct.getRemoved().size();
    }

    public boolean contains(Object o)
    {
        // The tracker is consulted before the datastore, so unflushed changes win over the stored
        // state. A query runs only when neither list records the value.
        if (_ct.getAdded().contains(o))
            return true;
        if (_ct.getRemoved().contains(o))
            return false;
        return has(o);
    }

    /**
     * The datastore elements, read as the iterator advances, without the
     * removed ones, then the added ones. Removal through the iterator is
     * not supported.
     */
    public Iterator iterator()
    {
        // The tracker lists are copied when the iterator is made, so later adds or removes do not
        // alter an iteration in progress.
        return new ProxyManagerImpl.LRSIterator(itr(),
            new ArrayList(_ct.getRemoved()),
            new ArrayList(_ct.getAdded()).iterator(), false);
    }

    /**
     * Recorded in the change tracker only.
     */
    public boolean add(Object o)
    {
        return ProxyManagerImpl.added(this, o, true);
    }

    /**
     * Recorded in the change tracker only.
     */
    public boolean remove(Object o)
    {
        // The presence flag comes from contains, which may query the datastore, so removing a
        // stored element is seen even though it was never added here.
        return ProxyManagerImpl.removed(this, o, contains(o));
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
