package kodo.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import kodo.runtime.KodoStateManager;

/**
 * A large result set map field value: its entries stay in the datastore
 * and are queried on demand through {@link #count}, {@link #hasKey},
 * {@link #keys}, {@link #value} and {@link #itr}.
 */
public abstract class AbstractLRSProxyMap
    extends AbstractMap
    implements Proxy
{
    private final Class _keyType;
    private final Class _valueType;
    private KodoStateManager _sm = null;
    private int _field = -1;

    /**
     * @param keyType the declared key type
     * @param valueType the declared value type
     */
    protected AbstractLRSProxyMap(Class keyType, Class valueType)
    {
        _keyType = keyType;
        _valueType = valueType;
    }

    public ChangeTracker getChangeTracker()
    {
        throw new UnsupportedOperationException("#5");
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

    public Set entrySet()
    {
        throw new UnsupportedOperationException("#5");
    }

    public Object put(Object key, Object value)
    {
        throw new UnsupportedOperationException("#5");
    }

    public Object remove(Object key)
    {
        throw new UnsupportedOperationException("#5");
    }

    /**
     * Return the number of entries in the datastore.
     */
    protected abstract int count();

    /**
     * Return whether the datastore holds an entry with the given key.
     */
    protected abstract boolean hasKey(Object key);

    /**
     * Return the keys of the entries holding the given value.
     */
    protected abstract Collection keys(Object value);

    /**
     * Return the value stored under the given key, or null.
     */
    protected abstract Object value(Object key);

    /**
     * Return an iterator over the {@link java.util.Map.Entry entries} in
     * the datastore. It must be closed through
     * {@link com.belridex.util.Closeable} if not exhausted.
     */
    protected abstract Iterator itr();
}
