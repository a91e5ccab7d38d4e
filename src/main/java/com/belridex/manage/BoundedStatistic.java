package com.belridex.manage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A counted value with a lower and an upper bound, e.g. the entries of a
 * cache. A bound of <code>Double.NaN</code> means unbounded. Changes are
 * cheap and thread-safe. Once an MBean publishing the statistic takes the
 * samples ({@link #takeSamples}), each change of an enabled statistic
 * records a sample <code>Number[] { time in ms, Double value }</code>; only
 * the latest {@link #MAX_SAMPLES} are kept.
 */
public class BoundedStatistic
{
    /**
     * The most samples kept between two {@link #takeSamples} calls.
     */
    public static final int MAX_SAMPLES = 1000;

    private final String _name;
    private final String _description;
    private final String _ordinate;
    private final int _drawStyle;
    private final boolean _enabled;
    private double _value = 0;
    private double _lower = Double.NaN;
    private double _upper = Double.NaN;
    /**
     * A LinkedList, so dropping the oldest sample is cheap.
     */
    private final LinkedList _samples = new LinkedList();
    /**
     * False until the first takeSamples, so no samples pile up while nothing reads them.
     */
    private boolean _watched = false;

    /**
     * @param drawStyle how a chart draws the values: 1 points,
     * 2 sample-hold, else a line
     * @param enabled whether the statistic is active
     */
    public BoundedStatistic(String name, String description,
        String ordinate, int drawStyle, boolean enabled)
    {
        _name = name;
        _description = description;
        _ordinate = ordinate;
        _drawStyle = drawStyle;
        // Fixed at construction; a disabled statistic still tracks its value but never records
        // samples.
        _enabled = enabled;
    }

    public String getName()
    {
        return _name;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getOrdinateDescription()
    {
        return _ordinate;
    }

    public int getDrawStyle()
    {
        return _drawStyle;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public synchronized double getValue()
    {
        return _value;
    }

    public synchronized void setValue(double value)
    {
        _value = value;
        sample();
    }

    public synchronized void increment(double by)
    {
        _value += by;
        sample();
    }

    public synchronized void decrement(double by)
    {
        _value -= by;
        sample();
    }

    /**
     * Record the current value, if enabled.
     */
    private void sample()
    {
        // Runs under the lock of its synchronized callers; it takes no lock of its own.
        if (!_enabled || !_watched)
            return;
        // Full at MAX_SAMPLES, so the 1001st change since the last take drops the oldest sample.
        if (_samples.size() == MAX_SAMPLES)
            _samples.removeFirst();
        _samples.add(new Number[]{ new Long(System.currentTimeMillis()),
            new Double(_value) });
    }

    /**
     * The samples recorded since the last call, oldest first; they are
     * removed. The first call starts the recording.
     */
    public synchronized List takeSamples()
    {
        _watched = true;
        // A copy is returned, so clearing the buffer leaves the caller's list intact.
        List samples = new ArrayList(_samples);
        _samples.clear();
        return samples;
    }

    public synchronized double getLowerBound()
    {
        return _lower;
    }

    public synchronized void setLowerBound(double lower)
    {
        _lower = lower;
    }

    public synchronized double getUpperBound()
    {
        return _upper;
    }

    public synchronized void setUpperBound(double upper)
    {
        _upper = upper;
    }
}
