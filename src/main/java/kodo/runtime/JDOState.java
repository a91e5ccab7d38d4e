package kodo.runtime;

/**
 * A lifecycle state of a managed instance. States are singletons and are
 * compared with <code>==</code>. Each state knows its JDO flags and the
 * state that each lifecycle event leads to; the state manager does the
 * work that goes with a change.
 */
public abstract class JDOState {

    /**
     * Transient: the instance is no longer managed.
     */
    public static final JDOState TRANSIENT =
        new JDOState("TRANSIENT", false, false, false, false, false) {};

    /**
     * Transient-clean: transient, but taking part in transactions.
     */
    public static final JDOState TCLEAN =
        new JDOState("TCLEAN", true, false, false, false, false) {};

    /**
     * Transient-dirty.
     */
    public static final JDOState TDIRTY =
        new JDOState("TDIRTY", true, false, false, false, true) {};

    /**
     * Persistent-new.
     */
    public static final JDOState PNEW =
        new JDOState("PNEW", true, true, true, false, true) {};

    /**
     * Persistent-clean.
     */
    public static final JDOState PCLEAN =
        new JDOState("PCLEAN", true, true, false, false, false) {};

    /**
     * Persistent-dirty.
     */
    public static final JDOState PDIRTY =
        new JDOState("PDIRTY", true, true, false, false, true) {};

    /**
     * Hollow: persistent, outside the transaction, fields not loaded.
     */
    public static final JDOState HOLLOW =
        new JDOState("HOLLOW", false, true, false, false, false) {};

    /**
     * Persistent-nontransactional: persistent, outside the transaction,
     * fields loaded.
     */
    public static final JDOState PNONTRANS =
        new JDOState("PNONTRANS", false, true, false, false, false) {};

    /**
     * Persistent-deleted.
     */
    public static final JDOState PDELETED =
        new JDOState("PDELETED", true, true, false, true, true) {};

    /**
     * Persistent-deleted, and the delete flushed.
     */
    public static final JDOState PDELETEDFLUSHED =
        new JDOState("PDELETEDFLUSHED", true, true, false, true, true) {};

    /**
     * Persistent-new-deleted; nothing of it is in the datastore.
     */
    public static final JDOState PNEWDELETED =
        new JDOState("PNEWDELETED", true, true, true, true, true) {};

    /**
     * Persistent-new, flushed, then deleted.
     */
    public static final JDOState PNEWFLUSHEDDELETED =
        new JDOState("PNEWFLUSHEDDELETED", true, true, true, true, true) {};

    /**
     * HOLLOW and PNONTRANS have the same flags, as do PDELETED and PDELETEDFLUSHED, and
     * PNEWDELETED and PNEWFLUSHEDDELETED, so code must compare states with == and never by flags.
     */
    private final String _name;
    private final boolean _transactional;
    private final boolean _persistent;
    private final boolean _new;
    private final boolean _deleted;
    private final boolean _dirty;

    protected JDOState(String name, boolean transactional,
        boolean persistent, boolean isNew, boolean deleted, boolean dirty) {
        _name = name;
        _transactional = transactional;
        _persistent = persistent;
        _new = isNew;
        _deleted = deleted;
        _dirty = dirty;
    }

    public boolean isTransactional() {
        return _transactional;
    }

    public boolean isPersistent() {
        return _persistent;
    }

    public boolean isNew() {
        return _new;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public boolean isDirty() {
        return _dirty;
    }

    /**
     * The state after makePersistent.
     */
    JDOState persist() {
        // An instance that is already persistent keeps its state, even when it is deleted.
        return (_persistent) ? this : PNEW;
    }

    /**
     * The state after deletePersistent, or null if the instance is not
     * persistent.
     *
     * @param flushed whether the instance was flushed in this transaction
     */
    JDOState delete(boolean flushed) {
        // Null for TRANSIENT, TCLEAN and TDIRTY. The caller decides how to report it.
        if (!_persistent)
            return null;
        if (_deleted)
            return this;
        // Only PNEW records whether it was flushed. PCLEAN and PDIRTY both become PDELETED.
        if (this == PNEW)
            return (flushed) ? PNEWFLUSHEDDELETED : PNEWDELETED;
        return PDELETED;
    }

    /**
     * The state after the transaction commits.
     */
    JDOState commit(boolean retainValues) {
        // TRANSIENT, HOLLOW and PNONTRANS are outside the transaction and are left as they are.
        if (!_transactional)
            return this;
        // The deleted check comes before the persistent check, so every deleted state ends as
        // TRANSIENT.
        if (_deleted)
            return TRANSIENT;
        if (!_persistent)
            return TCLEAN;
        return (retainValues) ? PNONTRANS : HOLLOW;
    }

    /**
     * The state after the transaction rolls back.
     */
    JDOState rollback(boolean restoreValues) {
        if (!_transactional)
            return this;
        // The new check comes first, so PNEW and both new-deleted states become TRANSIENT.
        // PDELETED and PDELETEDFLUSHED return to HOLLOW or PNONTRANS.
        if (_new)
            return TRANSIENT;
        if (!_persistent)
            return TCLEAN;
        return (restoreValues) ? PNONTRANS : HOLLOW;
    }

    /**
     * The state once the instance's changes are flushed.
     */
    JDOState flush() {
        if (this == PDELETED)
            return PDELETEDFLUSHED;
        if (this == PNEWFLUSHEDDELETED)
            return PNEWDELETED;
        return this;
    }

    /**
     * The state after a field is read.
     *
     * @param datastore whether a datastore transaction is active
     */
    JDOState read(boolean datastore) {
        // Reading a hollow instance loads it. Inside a datastore transaction it becomes
        // transactional.
        if (this == HOLLOW)
            return (datastore) ? PCLEAN : PNONTRANS;
        if (this == PNONTRANS && datastore)
            return PCLEAN;
        return this;
    }

    /**
     * The state after a field is written.
     *
     * @param active whether a transaction is active
     */
    JDOState write(boolean active) {
        // Without an active transaction the state is unchanged. Dirty states, including new and
        // deleted ones, keep their state.
        if (!active || _dirty)
            return this;
        return (_persistent) ? PDIRTY : TDIRTY;
    }

    /**
     * The state after makeTransactional.
     */
    JDOState makeTransactional() {
        if (this == TRANSIENT)
            return TCLEAN;
        if (this == HOLLOW || this == PNONTRANS)
            return PCLEAN;
        return this;
    }

    /**
     * The state after makeNontransactional, or null if the instance is
     * dirty.
     */
    JDOState makeNontransactional() {
        // Covers TDIRTY, PNEW, PDIRTY and every deleted state, since all of them have the dirty
        // flag.
        if (_dirty)
            return null;
        if (this == TCLEAN)
            return TRANSIENT;
        if (this == PCLEAN)
            return PNONTRANS;
        return this;
    }

    /**
     * The state after evict.
     */
    JDOState evict() {
        // Only clean persistent states are emptied. Dirty, new and deleted instances keep their
        // state.
        return (this == PCLEAN || this == PNONTRANS) ? HOLLOW : this;
    }

    /**
     * The state after refresh.
     *
     * @param datastore whether a datastore transaction is active
     */
    JDOState refresh(boolean datastore) {
        // PDIRTY becomes clean: after a refresh the instance no longer counts as dirty. HOLLOW is
        // unchanged.
        if (this == PDIRTY || this == PNONTRANS)
            return (datastore) ? PCLEAN : PNONTRANS;
        return this;
    }

    public String toString() {
        return _name;
    }
}
