package com.belridex.manage.jmx.gui;

import java.util.Date;

import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;

/**
 * A time series of statistic samples, filled in batches: the adds fire no
 * change event; {@link #sendNotifications} fires one for the batch. A
 * sample at the millisecond of an earlier one replaces it. Only the latest
 * {@link #MAX_ITEMS} samples are kept.
 */
public class BelriDexTimeSeries
    extends TimeSeries
{
    /**
     * The most samples kept.
     */
    public static final int MAX_ITEMS = 2000;

    public BelriDexTimeSeries(String name, Class timePeriodClass)
    {
        super(name, timePeriodClass);
        // Once more than MAX_ITEMS samples are held, the oldest is dropped on each add.
        setMaximumItemCount(MAX_ITEMS);
        // Off from the start, so single adds fire nothing until sendNotifications.
        setNotify(false);
    }

    /**
     * Add a sample.
     */
    public void belriDexAdd(long time, Double value)
    {
        addOrUpdate(new Millisecond(new Date(time)), value);
    }

    /**
     * Add a sample of a value that holds until the next: the previous
     * value is first repeated just before the given time, so the line
     * steps.
     */
    public void belriDexAddSampleHold(long time, Double value)
    {
        int count = getItemCount();
        if (count > 0)
        {
            Millisecond last = (Millisecond) getTimePeriod(count - 1);
            // The hold point is added only if it lands after the last sample. For example, with
            // the last sample at 1000 and a new one at 1005, the old value is repeated at 1004.
            // With a new one at 1001 no hold point is added, because 1000 would overwrite the last
            // sample itself.
            if (last.getFirstMillisecond() < time - 1)
                addOrUpdate(new Millisecond(new Date(time - 1)),
                    getValue(count - 1));
        }
        belriDexAdd(time, value);
    }

    /**
     * Tell the listeners that the series changed.
     */
    public void sendNotifications()
    {
        // turning notification on fires the event
        setNotify(true);
        // Turned off again so the next batch stays silent.
        setNotify(false);
    }
}
