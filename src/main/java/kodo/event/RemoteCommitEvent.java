package kodo.event;

import java.io.Serializable;
import java.util.Collection;

/**
 * The object ids of the instances added, updated and deleted by one
 * commit, sent to the other virtual machines sharing the datastore.
 */
public class RemoteCommitEvent
    implements Serializable
{
    private final Collection _added;
    private final Collection _updated;
    private final Collection _deleted;

    public RemoteCommitEvent(Collection added, Collection updated,
        Collection deleted)
    {
        // The collections are stored as given, not copied. They are sent whole to other virtual
        // machines, so they must be serializable.
        _added = added;
        _updated = updated;
        _deleted = deleted;
    }

    /**
     * The object ids of the new instances.
     */
    public Collection getAddedObjectIds()
    {
        return _added;
    }

    /**
     * The object ids of the changed instances.
     */
    public Collection getUpdatedObjectIds()
    {
        return _updated;
    }

    /**
     * The object ids of the deleted instances.
     */
    public Collection getDeletedObjectIds()
    {
        return _deleted;
    }
}
