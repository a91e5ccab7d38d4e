package kodo.jdbc.schema;

/**
 * Base class of the named constraints of a {@link Table}: primary keys and
 * foreign keys. A constraint keeps its own reference count, separate from
 * the counts of its columns.
 */
public abstract class Constraint {

    private final String _name;
    /**
     * Not final, because remove clears it.
     */
    private Table _table;
    /**
     * Referencing a constraint does not reference its columns; ForeignKey.refColumns does that
     * separately.
     */
    private int _refCount = 0;

    Constraint(String name, Table table) {
        _name = name;
        _table = table;
    }

    /**
     * The constraint name, or null if it has none.
     */
    public String getName() {
        return _name;
    }

    /**
     * The table of this constraint, or null once it has been removed.
     */
    public Table getTable() {
        return _table;
    }

    /**
     * Record a use of this constraint by a mapping.
     */
    public void ref() {
        _refCount++;
    }

    /**
     * Release a use recorded by {@link #ref}.
     */
    public void deref() {
        _refCount--;
    }

    /**
     * The number of uses; 0 means unused.
     */
    public int getRefCount() {
        return _refCount;
    }

    /**
     * Detach this constraint from its table. Called by the table when the
     * constraint is removed from it.
     */
    void remove() {
        // Only the table link is cleared; the name and reference count stay as they were.
        _table = null;
    }
}
