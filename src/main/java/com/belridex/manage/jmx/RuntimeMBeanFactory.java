/*
 * Supplies a Runtime MBean with three bounded statistics: used and total heap in megabytes and
 * live thread count. getMBeans builds a new instance on each call. The constructor fixes the
 * bounds once, and update refreshes the values whenever StatisticMBean reads or sends them.
 */
package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.log.LogFactory;
import com.belridex.manage.BoundedStatistic;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import serp.util.Localizer;

/**
 * Supplies the MBean <code>Runtime</code>: statistics of the running Java
 * process, i.e. its used and total memory in megabytes (bounded by the
 * maximum memory) and its live threads.
 */
public class RuntimeMBeanFactory
    implements MBeanProvider
{
    private static final Localizer s_loc = Localizer.forPackage
        (RuntimeMBeanFactory.class);

    public Map getMBeans(LogFactory logFactory, Configuration conf)
    {
        return Collections.singletonMap("Runtime", new RuntimeMBean());
    }

    /**
     * The statistics of the running process, read on each update.
     */
    private static class RuntimeMBean
        extends StatisticMBean
    {
        /**
         * A double so the divisions yield fractional megabytes, e.g. 536870912 bytes / MB = 512.0.
         */
        private static final double MB = 1024 * 1024;

        private final BoundedStatistic _used;
        private final BoundedStatistic _total;
        private final BoundedStatistic _threads;

        public RuntimeMBean()
        {
            // Delegates to the private constructor because the statistics must be handed to super
            // and also stored in fields, and super must be the first statement.
            this(new BoundedStatistic("UsedMemory",
                s_loc.get("runtime-used-memory"), s_loc.get("runtime-mb"), 0,
                true), new BoundedStatistic("TotalMemory",
                s_loc.get("runtime-total-memory"), s_loc.get("runtime-mb"), 0,
                true), new BoundedStatistic("ThreadCount",
                s_loc.get("runtime-threads"), s_loc.get("runtime-threads"), 2,
                true));
        }

        private RuntimeMBean(BoundedStatistic used, BoundedStatistic total,
            BoundedStatistic threads)
        {
            super(s_loc.get("runtime-desc"), Arrays.asList
                (new Object[]{ used, total, threads }));
            _used = used;
            _total = total;
            _threads = threads;
            // When the JVM has no heap limit, maxMemory returns Long.MAX_VALUE, which makes this
            // upper bound very large.
            double max = Runtime.getRuntime().maxMemory() / MB;
            _used.setLowerBound(0);
            _used.setUpperBound(max);
            _total.setLowerBound(0);
            _total.setUpperBound(max);
            _threads.setLowerBound(0);
        }

        protected void update()
        {
            Runtime rt = Runtime.getRuntime();
            // Used memory is the allocated heap minus its free part, e.g. total 256 MB and free 64
            // MB give 192.0.
            _used.setValue((rt.totalMemory() - rt.freeMemory()) / MB);
            _total.setValue(rt.totalMemory() / MB);
            _threads.setValue(ManagementFactory.getThreadMXBean().
                getThreadCount());
        }
    }
}
