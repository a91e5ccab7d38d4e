/*
 * Tests three kinds of result list over object providers. Each list must read a provider's whole
 * sequence forwards and backwards, and a merged provider must either chain its sources or merge
 * them in sorted order. Closing twice must close the provider only once and then refuse further
 * reads, and a windowed list must serialize as a plain ArrayList. ForwardProvider reports no
 * random access and counts its closes, so the tests can see how often each list closes its
 * provider.
 */
package com.belridex.rop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * Providers read through the result lists the fetch configuration builds.
 */
public class ResultListTest {
    /**
     * A forward-only provider over a list that counts its closes.
     */
    private static class ForwardProvider extends ListResultObjectProvider {
        /**
         * Bumped by each close call; the tests expect exactly 1, even after a list is closed
         * twice.
         */
        int closes = 0;

        ForwardProvider(List list) {
            super(list);
        }

        /**
         * Reporting no random access makes the eager and windowed lists read this provider in
         * sequence.
         */
        public boolean supportsRandomAccess() {
            return false;
        }

        /**
         * Any jump to a position throws, so a list that ignored supportsRandomAccess would fail
         * the test.
         */
        public boolean absolute(int pos) {
            throw new UnsupportedOperationException();
        }

        /**
         * Counts the call without calling the superclass close.
         */
        public void close() {
            closes++;
        }
    }

    /**
     * Boxed integers 0 to n-1 in order; numbers(3) is [0, 1, 2].
     */
    private static List numbers(int n) {
        List list = new ArrayList();
        for (int i = 0; i < n; i++)
            list.add(Integer.valueOf(i));
        return list;
    }

    @Test
    public void testListsReadProvider() {
        // Two full windows plus 5 forces the windowed list across at least two borders into a
        // short last window; with a window of 10 that is 25 items read as 10, 10 and 5.
        List expected = numbers(2 * WindowResultList.WINDOW_SIZE + 5);
        ResultList[] lists = {
            new SimpleResultList(new ListResultObjectProvider(expected)),
            new EagerResultList(new ForwardProvider(expected)),
            new WindowResultList(new ForwardProvider(expected)),
        };
        for (int i = 0; i < lists.length; i++) {
            // Copying into an ArrayList walks the whole list forwards, so this compares every
            // element in order.
            assertEquals(expected, new ArrayList(lists[i]));
            // backwards, across window borders
            ListIterator itr = lists[i].listIterator(expected.size());
            // Walks from the last index down to 0, so the windowed list must go back to earlier
            // windows of a forward-only provider.
            for (int j = expected.size() - 1; j >= 0; j--)
                assertEquals(expected.get(j), itr.previous());
            // Index 0 was the last one returned, so nothing is left before it.
            assertFalse(itr.hasPrevious());
            // A positional read after both walks must still return the right element.
            assertEquals(expected.get(3), lists[i].get(3));
        }
    }

    @Test
    public void testMergedProviders() {
        // The two sources interleave in value, so chaining and sorting give different orders.
        ResultObjectProvider[] rops = {
            new ForwardProvider(Arrays.asList(new Integer[]{ 1, 4, 7 })),
            new ForwardProvider(Arrays.asList(new Integer[]{ 2, 3, 9 })),
        };
        // With no comparator, the merged provider returns all of the first source and then all of
        // the second.
        List chained = new WindowResultList(new MergedResultObjectProvider(rops));
        assertEquals(Arrays.asList(new Integer[]{ 1, 4, 7, 2, 3, 9 }), chained);
        // Index 1 is the second element of the first source.
        assertEquals(Integer.valueOf(4), chained.get(1));

        // Orders Integers by value; any other element type fails the cast.
        Comparator natural = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Integer) o1).compareTo((Integer) o2);
            }
        };
        // Fresh providers start with zero closes, so the counts below come only from the eager
        // list.
        rops = new ResultObjectProvider[]{
            new ForwardProvider(Arrays.asList(new Integer[]{ 1, 4, 7 })),
            new ForwardProvider(Arrays.asList(new Integer[]{ 2, 3, 9 })),
        };
        // With the comparator, the merge keeps taking the smaller head: 1 from the first source,
        // then 2 and 3 from the second, then 4 and 7, then 9.
        List merged = new EagerResultList(new MergedResultObjectProvider(rops, natural));
        assertEquals(Arrays.asList(new Integer[]{ 1, 2, 3, 4, 7, 9 }), merged);
        // the eager list closed the merged provider, which closed each source
        assertEquals(1, ((ForwardProvider) rops[0]).closes);
        assertEquals(1, ((ForwardProvider) rops[1]).closes);
    }

    @Test
    public void testClosedListRefusesReads() {
        // One provider per list keeps each close count separate.
        ForwardProvider[] rops = {
            new ForwardProvider(numbers(3)), new ForwardProvider(numbers(3)),
            new ForwardProvider(numbers(3)),
        };
        ResultList[] lists = {
            new SimpleResultList(rops[0]), new EagerResultList(rops[1]),
            new WindowResultList(rops[2]),
        };
        for (int i = 0; i < lists.length; i++) {
            // The iterator is taken before the close, to show that an open iterator also stops.
            ListIterator itr = lists[i].listIterator();
            lists[i].close();
            // The second close must not reach the provider again; the count below stays 1.
            lists[i].close();
            assertTrue(lists[i].isClosed());
            assertEquals(1, rops[i].closes);
            // After close, an iterator reports no next element and next throws
            // NoSuchElementException instead of reading.
            assertFalse(itr.hasNext());
            try {
                itr.next();
                fail();
            } catch (NoSuchElementException nsee) {
            }
            try {
                // A positional read on a closed list throws IllegalStateException.
                lists[i].get(0);
                fail();
            } catch (IllegalStateException ise) {
            }
        }
    }

    @Test
    public void testSerializesAsPlainList() throws Exception {
        List list = new WindowResultList(new ForwardProvider(numbers(3)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The copy must come back as exactly an ArrayList holding the same three numbers.
        new ObjectOutputStream(bytes).writeObject(list);
        Object copy = new ObjectInputStream(new ByteArrayInputStream
            (bytes.toByteArray())).readObject();
        assertEquals(ArrayList.class, copy.getClass());
        assertEquals(numbers(3), copy);
    }
}
