package kodo.util;

import java.util.Collection;

/**
 * Records the changes made to a second class object so that only the
 * changes need to be written to the datastore.
 */
public interface ChangeTracker
{
    /**
     * Whether tracking stops by itself once tracking would cost more than
     * rewriting the whole value.
     */
    public boolean getAutoOff();

    /**
     * Whether tracking stops by itself once tracking would cost more than
     * rewriting the whole value.
     */
    public void setAutoOff(boolean autoOff);

    /**
     * Whether changes are being tracked. When false, the whole value must
     * be rewritten.
     */
    public boolean isTracking();

    /**
     * Start tracking changes, forgetting any recorded so far.
     */
    public void startTracking();

    /**
     * Stop tracking changes, forgetting any recorded so far.
     */
    public void stopTracking();

    /**
     * The values added since tracking started.
     */
    public Collection getAdded();

    /**
     * The values removed since tracking started.
     */
    public Collection getRemoved();

    /**
     * The values changed in place since tracking started.
     */
    public Collection getChanged();

    /**
     * Record that a value was added.
     */
    public void added(Object val);

    /**
     * Record that a value was removed.
     */
    public void removed(Object val);

    /**
     * Record that a value was changed in place.
     */
    public void changed(Object val);

    /**
     * The next order position to use for an added value.
     */
    public int getNextSequence();

    /**
     * The next order position to use for an added value.
     */
    public void setNextSequence(int seq);
}
