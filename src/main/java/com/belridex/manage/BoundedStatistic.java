package com.belridex.manage;

/**
 * A counted value with a lower and an upper bound, e.g. the entries of a
 * cache. A bound of <code>Double.NaN</code> means unbounded. Changes are
 * cheap and thread-safe.
 */
public class BoundedStatistic
{
    private final String _name;
    private final String _description;
    private final String _ordinate;
    private final int _drawStyle;
    private final boolean _enabled;
    private double _value = 0;
    private double _lower = Double.NaN;
    private double _upper = Double.NaN;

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
    }

    public synchronized void increment(double by)
    {
        _value += by;
    }

    public synchronized void decrement(double by)
    {
        _value -= by;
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
