package kodo.util;

import static org.junit.Assert.assertEquals;

import com.belridex.manage.BoundedStatistic;

import java.util.List;

import org.junit.Test;

/**
 * The statistics a cache map publishes about its levels.
 */
public class CacheMapTest {

    /**
     * The LRU statistic (second of pinned, LRU, soft) is bounded by the
     * maximum the LRU level holds, not by the initial capacity.
     */
    @Test
    public void testLRUStatisticBound() {
        CacheMap cache = new CacheMap(10, .75f, 50);
        // Index 1 relies on the statistics list order: pinned, LRU, soft.
        BoundedStatistic lru = (BoundedStatistic)
            ((List) cache.getStatistics()).get(1);
        // The bound must equal 50, the third argument, not the capacity of 10. A delta of 0
        // requires an exact match.
        assertEquals(50, lru.getUpperBound(), 0);
    }
}
