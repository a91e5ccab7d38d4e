package kodo.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * A key-based change tracker for maps: the added, removed and changed
 * collections hold map keys.
 */
public class MapChangeTracker
    implements ChangeTracker
{
    private final Map _map;
    private boolean _autoOff = true;
    private boolean _track = false;
    private final Collection _add = new HashSet();
    private final Collection _rem = new HashSet();
    private final Collection _change = new HashSet();
    private int _seq = 0;

    /**
     * @param map the map this is tracking
     */
    public MapChangeTracker(Map map)
    {
        _map = map;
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

    public void startTracking()
    {
        _track = true;
        // Starting, like stopping, drops whatever was recorded before.
        reset();
    }

    public void stopTracking()
    {
        _track = false;
        reset();
    }

    private void reset()
    {
        _add.clear();
        _rem.clear();
        _change.clear();
    }

    public Collection getAdded()
    {
        // While not tracking, callers get an empty, unmodifiable collection rather than stale
        // keys.
        return (_track) ? _add : Collections.EMPTY_LIST;
    }

    public Collection getRemoved()
    {
        return (_track) ? _rem : Collections.EMPTY_LIST;
    }

    public Collection getChanged()
    {
        return (_track) ? _change : Collections.EMPTY_LIST;
    }

    /**
     * Record that the given key was put with a new entry.
     */
    public void added(Object key)
    {
        // Once the added and removed keys together reach the map's size, tracking stops instead of
        // recording the key. For example, a map of 4 entries already holding 3 added keys and 1
        // removed key stops tracking on the next new key.
        if (!_track)
            return;
        // a key removed earlier in this round has only changed its value
        if (_rem.remove(key))
            _change.add(key);
        else if (_autoOff && _add.size() + _rem.size() >= _map.size())
            stopTracking();
        else
            _add.add(key);
    }

    /**
     * Record that the entry of the given key was removed.
     */
    public void removed(Object key)
    {
        if (!_track)
            return;
        // A removed key has no changed value left to record. A key added this round simply
        // disappears rather than counting as removed.
        _change.remove(key);
        if (!_add.remove(key))
            _rem.add(key);
    }

    /**
     * Record that the value of an existing key was replaced.
     */
    public void changed(Object key)
    {
        // A key added this round is already recorded as added, so no change is kept for it.
        if (_track && !_add.contains(key))
            _change.add(key);
    }

    public int getNextSequence()
    {
        // The sequence is only held here; nothing in this class advances it.
        return _seq;
    }

    public void setNextSequence(int seq)
    {
        _seq = seq;
    }
}
