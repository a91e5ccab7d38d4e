package kodo.util;

import kodo.runtime.KodoStateManager;

/**
 * A second class object (collection, map or date field value) that
 * reports changes to the state manager that owns it.
 */
public interface Proxy
{
    /**
     * The change tracker of this proxy, or null if it does not track
     * changes.
     */
    public ChangeTracker getChangeTracker();

    /**
     * The state manager owning this proxy, or null if it has no owner.
     */
    public KodoStateManager getOwner();

    /**
     * The index of the owning field.
     */
    public int getOwnerField();

    /**
     * Set the owning state manager and field index.
     */
    public void setOwner(KodoStateManager sm, int field);
}
