package kodo.profile;

import com.belridex.profile.EventInfo;
import com.belridex.profile.EventInfoPanel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import serp.util.Localizer;

/**
 * The statistics of one profiled method: its calls, their total, least and
 * greatest time, and the parameters and times of the latest
 * {@link #RECENT} calls. Thread-safe.
 */
public class MethodProfile
    implements EventInfo
{
    private static final long serialVersionUID = 1L;

    /**
     * How many of the latest calls are kept.
     */
    public static final int RECENT = 20;

    private static final Localizer s_loc = Localizer.forPackage
        (MethodProfile.class);

    private final String _name;
    private int _calls = 0;
    private long _total = 0;
    /**
     * Starting at Long.MAX_VALUE lets the first call set the minimum; getMinTime hides this value
     * until then.
     */
    private long _min = Long.MAX_VALUE;
    /**
     * Starting at 0 makes getMaxTime return 0 before any call.
     */
    private long _max = 0;
    private final LinkedList _recent = new LinkedList();

    public MethodProfile(String name)
    {
        _name = name;
    }

    /**
     * Count a call that took the given nanoseconds.
     */
    public synchronized void record(String params, long nanos)
    {
        _calls++;
        _total += nanos;
        _min = Math.min(_min, nanos);
        _max = Math.max(_max, nanos);
        // Only the last RECENT calls are kept; the 21st call drops the 1st.
        if (_recent.size() == RECENT)
            _recent.removeFirst();
        // The time is stored in milliseconds as a Double, so the panel can show the array as a
        // table row directly.
        _recent.add(new Object[]{ params, new Double(toMillis(nanos)) });
    }

    private static double toMillis(long nanos)
    {
        return nanos / 1000000.0;
    }

    /**
     * The method, e.g. <code>Query.setFilter (String filter)</code>.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * The calls in short.
     */
    public synchronized String getDescription()
    {
        // The nested getters take the same lock again, so all three values come from one state.
        return s_loc.get("profile-desc", new Object[]{ new Integer(_calls),
            new Double(getTotalTime()), new Double(getMaxTime()) });
    }

    /**
     * A new panel showing this method's statistics.
     */
    public EventInfoPanel getViewer()
    {
        MethodProfilePanel panel = new MethodProfilePanel();
        panel.setInfo(this);
        return panel;
    }

    /**
     * The type the method belongs to: the text before the first dot, e.g.
     * <code>Query</code>.
     */
    public String getCategory()
    {
        int dot = _name.indexOf('.');
        // A name with no dot is its own category.
        return (dot == -1) ? _name : _name.substring(0, dot);
    }

    public synchronized int getCallCount()
    {
        return _calls;
    }

    /**
     * The time of all calls, in milliseconds.
     */
    public synchronized double getTotalTime()
    {
        return toMillis(_total);
    }

    /**
     * The time of the shortest call, in milliseconds; 0 before any call.
     */
    public synchronized double getMinTime()
    {
        return (_calls == 0) ? 0 : toMillis(_min);
    }

    /**
     * The time of the longest call, in milliseconds.
     */
    public synchronized double getMaxTime()
    {
        return toMillis(_max);
    }

    /**
     * The latest calls, oldest first: each an array of the parameter text
     * and the time in milliseconds (a <code>Double</code>).
     */
    public synchronized List getRecentCalls()
    {
        // This is a copy, so callers can iterate it outside the lock while record keeps changing
        // the list.
        return new ArrayList(_recent);
    }

    /**
     * One line: the name, the calls, the total, least and greatest time in
     * milliseconds, separated by tabs.
     */
    public synchronized String toString()
    {
        return _name + "\t" + _calls + "\t" + getTotalTime() + "\t"
            + getMinTime() + "\t" + getMaxTime();
    }
}
