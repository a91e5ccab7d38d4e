package kodo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * A set-based change tracker. Removed and changed records are kept
 * in hash sets. Added records are kept in a list if the collection
 * allows duplicates or is ordered, and in a hash set otherwise.
 */
public class CollectionChangeTracker
    implements ChangeTracker
{
    private final Collection _coll;
    private final boolean _dups;
    private final boolean _order;
    private boolean _autoOff = true;
    private Collection _add = null;
    private Collection _rem = null;
    private Collection _change = null;
    private boolean _track = false;
    private int _seq = 0;

    /**
     * Construct a change tracker.
     *
     * @param coll the collection this is tracking
     * @param dups true if the collection allows duplicates
     * @param order true if the collection is ordered
     */
    public CollectionChangeTracker(Collection coll, boolean dups,
        boolean order)
    {
        _coll = coll;
        _dups = dups;
        _order = order;
    }

    public boolean getAutoOff()
    {
        return _autoOff;
    }

    public void setAutoOff(boolean autoOff)
    {
        _autoOff = autoOff;
    }

    public boolean isTracking()
    {
        return _track;
    }

    /**
     * The sequence is seeded from the collection size only on the first start after construction
     * or a stop.
     */
    public void startTracking()
    {
        _track = true;
        if (_seq == 0)
            _seq = _coll.size();
        reset();
    }

    public void stopTracking()
    {
        _track = false;
        _seq = 0;
        reset();
    }

    private void reset()
    {
        if (_add != null)
            _add.clear();
        if (_rem != null)
            _rem.clear();
        if (_change != null)
            _change.clear();
    }

    public Collection getAdded()
    {
        return (_add == null) ? Collections.EMPTY_LIST : _add;
    }

    public Collection getRemoved()
    {
        return (_rem == null) ? Collections.EMPTY_LIST : _rem;
    }

    public Collection getChanged()
    {
        return (_change == null) ? Collections.EMPTY_LIST : _change;
    }

    public void added(Object val)
    {
        if (!_track)
            return;

        // Re-adding a removed value cancels the removal: ordered collections lose position
        // information, so tracking stops; otherwise the value is recorded as changed.
        if (_rem != null && _rem.remove(val)) {
            if (_order)
                stopTracking();
            else {
                if (_change == null)
                    _change = new HashSet();
                _change.add(val);
            }
        } else if (_autoOff
            && getAdded().size() + getRemoved().size() >= _coll.size())
            stopTracking();
        else {
            if (_add == null) {
                // A list keeps duplicates and insertion order; a set suffices otherwise.
                if (_dups || _order)
                    _add = new ArrayList();
                else
                    _add = new HashSet();
            }
            _add.add(val);
        }
    }

    public void removed(Object val)
    {
        if (!_track)
            return;

        // if duplicates are allowed, then in this state we don't know
        // if we are removing the instance that we just added, and we
        // don't know how many instances of the element will be in the
        // collection at flush time; to be safe, revert to dirty mode
        if (_dups && _autoOff && _coll.contains(val))
            stopTracking();
        else if (_add == null || !_add.remove(val)) {
            if (_autoOff && getRemoved().size() + getAdded().size()
                >= _coll.size())
                stopTracking();
            else {
                if (_rem == null)
                    _rem = new HashSet();
                _rem.add(val);
            }
        }
    }

    public void changed(Object val)
    {
        // Element changes cannot be tracked for collections, so reaching this is an internal
        // error.
        throw new FatalInternalException();
    }

    public int getNextSequence()
    {
        return _seq;
    }

    public void setNextSequence(int seq)
    {
        _seq = seq;
    }
}
