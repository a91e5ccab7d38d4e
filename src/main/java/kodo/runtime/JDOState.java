package kodo.runtime;

/**
 * A lifecycle state of a managed instance. States are singletons and are
 * compared with <code>==</code>.
 */
public abstract class JDOState {

    /**
     * Persistent-new.
     */
    public static final JDOState PNEW = new JDOState("PNEW") {};

    /**
     * Persistent-dirty.
     */
    public static final JDOState PDIRTY = new JDOState("PDIRTY") {};

    /**
     * Persistent-deleted.
     */
    public static final JDOState PDELETED = new JDOState("PDELETED") {};

    /**
     * Persistent-new, flushed, then deleted.
     */
    public static final JDOState PNEWFLUSHEDDELETED =
        new JDOState("PNEWFLUSHEDDELETED") {};

    private final String _name;

    protected JDOState(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }
}
