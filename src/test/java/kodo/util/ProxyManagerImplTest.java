/*
 * Exercises proxies made by ProxyManagerImpl and their change trackers. Each test fills a proxy
 * before calling startTracking, so the filling counts as loading. It then changes the proxy and
 * checks what the tracker reports as added, removed or changed, or whether the tracker has stopped
 * tracking. The last test checks that copy returns a non-proxy that keeps the same ordering.
 */
package kodo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.junit.Test;

/**
 * The change-tracking rules of the proxies the field mappings write from:
 * what is recorded while loading, cancelled changes, and the changes that
 * force a rewrite.
 */
public class ProxyManagerImplTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own manager.
     */
    private final ProxyManager _mgr = new ProxyManagerImpl();

    @Test
    public void testCollectionTracking() {
        Set set = (Set) _mgr.newCollectionProxy(Set.class, null);
        ChangeTracker ct = ((Proxy) set).getChangeTracker();
        set.addAll(Arrays.asList(new Object[]{ "a", "b", "c" })); // loading
        ct.startTracking();
        // The three loaded elements are not reported as added.
        assertTrue(ct.getAdded().isEmpty());
        set.add("d");
        set.remove("d");                    // cancels the addition
        set.remove("a");
        assertTrue(ct.getAdded().isEmpty());
        assertEquals(Collections.singleton("a"), ct.getRemoved());

        List list = (List) _mgr.newCollectionProxy(List.class, null);
        ct = ((Proxy) list).getChangeTracker();
        list.addAll(Arrays.asList(new Object[]{ "a", "b", "c" }));
        ct.startTracking();
        list.add("d");
        assertEquals(Collections.singletonList("d"), ct.getAdded());
        list.set(0, "z");                   // positions: rewrite
        // The positional change switches tracking off, which marks the list for a full rewrite
        // instead of a write of deltas.
        assertFalse(ct.isTracking());
        // Tracking is restarted before each later step, so each assertFalse shows that step alone
        // stopped tracking.
        ct.startTracking();
        list.sort(null);                    // sorting rewrites too
        assertFalse(ct.isTracking());
        ct.startTracking();
        list.subList(0, 2).set(0, "y");
        assertFalse(ct.isTracking());
    }

    @Test
    public void testMapTracking() {
        Map map = _mgr.newMapProxy(Map.class, null);
        ChangeTracker ct = ((Proxy) map).getChangeTracker();
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        ct.startTracking();
        map.remove("a");
        map.put("a", "9");                  // removed and put back: changed
        map.put("b", "8");
        map.put("d", "4");
        map.remove("d");                    // added and removed: nothing
        assertTrue(ct.getAdded().isEmpty());
        assertTrue(ct.getRemoved().isEmpty());
        // The two changed keys are a, removed and put back, and b, overwritten; d leaves no trace.
        assertEquals(2, ct.getChanged().size());
        assertTrue(ct.getChanged().containsAll(Arrays.asList(
            new Object[]{ "a", "b" })));
        map.putIfAbsent("e", "5");          // default methods are tracked too
        // merge on the existing key c, with a function joining the old and new values, counts as a
        // change rather than an addition.
        map.merge("c", "0", (o, n) -> o + "" + n);
        assertEquals(Collections.singleton("e"), ct.getAdded());
        assertTrue(ct.getChanged().contains("c"));

        map = _mgr.newMapProxy(SortedMap.class, null);
        ct = ((Proxy) map).getChangeTracker();
        map.put("a", "1");
        map.put("b", "2");
        ct.startTracking();
        map.putIfAbsent("e", "5");
        map.merge("a", "0", (o, n) -> o + "" + n);
        ((NavigableMap) map).pollLastEntry();  // removes "e" again
        ((NavigableMap) map).pollFirstEntry();
        // e was added and then polled off the end of the natural order, so the two cancel out; a
        // was changed by merge, then polled first, and ends up in the removed set.
        assertTrue(ct.getAdded().isEmpty());
        assertEquals(Collections.singleton("a"), ct.getRemoved());
    }

    @Test
    public void testCopy() {
        SortedSet set = (SortedSet) _mgr.newCollectionProxy(SortedSet.class,
            Collections.reverseOrder());
        set.addAll(Arrays.asList(new Object[]{ "a", "b" }));
        Object copy = _mgr.copy(set);
        assertFalse(copy instanceof Proxy);
        // The reverse-order comparator puts b before a, and the copy keeps that order.
        assertEquals(Arrays.asList(new Object[]{ "b", "a" }),
            Arrays.asList(((Collection) copy).toArray()));
    }
}
