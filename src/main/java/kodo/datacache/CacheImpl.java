package kodo.datacache;

/**
 * In-memory {@link DataCache}, selected by kodo.DataCache=true. Its name is
 * "default" unless configured otherwise.
 */
public class CacheImpl
    implements DataCache
{
    private String _name = "default";

    public String getName() {
        return _name;
    }

    /**
     * The name classes use to select this cache.
     */
    public void setName(String name) {
        _name = name;
    }

    public Object get(Object oid) {
        throw new UnsupportedOperationException("#7");
    }

    public Object put(Object oid, Object data, int timeout) {
        throw new UnsupportedOperationException("#7");
    }

    public Object remove(Object oid) {
        throw new UnsupportedOperationException("#7");
    }

    public boolean contains(Object oid) {
        throw new UnsupportedOperationException("#7");
    }

    public void clear() {
        throw new UnsupportedOperationException("#7");
    }

    public void close() {
        throw new UnsupportedOperationException("#7");
    }
}
