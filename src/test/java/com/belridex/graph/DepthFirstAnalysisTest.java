package com.belridex.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Orders rows the way UpdateManagerImpl.flushGraph reads the analysis: the
 * sorted nodes are flushed in order, and the back edges (type 2) are the
 * foreign keys it breaks with a later update.
 */
public class DepthFirstAnalysisTest {
    /**
     * Directed edge. Both ends are added as nodes before the edge.
     */
    private static Edge edge(Graph graph, Object from, Object to) {
        Edge edge = new Edge(from, to, true);
        graph.addNode(from);
        graph.addNode(to);
        graph.addEdge(edge);
        return edge;
    }

    /**
     * Every edge that is not a back edge goes from an earlier to a later
     * node, and every node is sorted once.
     */
    private static void assertOrder(Graph graph, List sorted, Collection backs) {
        assertEquals(graph.getNodes().size(), sorted.size());
        // A set of the same size proves no node is sorted twice.
        assertEquals(graph.getNodes().size(), new java.util.HashSet(sorted).size());
        for (Iterator itr = graph.getEdges().iterator(); itr.hasNext();) {
            Edge e = (Edge) itr.next();
            if (!backs.contains(e))
                assertTrue(sorted.indexOf(e.getFrom()) < sorted.indexOf(e.getTo()));
        }
    }

    @Test
    public void testSortAndBackEdges() {
        Graph graph = new Graph();
        // Added first, so the walk is expected to enter the cycle at a, which makes c to a the
        // back edge.
        graph.addNode("a");
        edge(graph, "c", "d");
        edge(graph, "a", "b");
        edge(graph, "b", "c");
        Edge cycle = edge(graph, "c", "a");
        // A self-loop is always a back edge.
        Edge self = edge(graph, "e", "e");

        DepthFirstAnalysis dfa = new DepthFirstAnalysis(graph);
        List sorted = dfa.getSortedNodes(null);
        Collection backs = dfa.getEdges(Edge.TYPE_BACK);
        // Back edges come out in the order the walk finds them.
        assertEquals(Arrays.asList(new Object[]{ cycle, self }), backs);
        assertOrder(graph, sorted, backs);
    }

    @Test
    public void testComparatorGroupsRowsAndKeepsBackEdgesConsistent() {
        // rows of two tables: each B row references an A row, and A1 and
        // B1 reference each other
        Graph graph = new Graph();
        edge(graph, "A2", "B2");
        Edge a1b1 = edge(graph, "A1", "B1");
        Edge b1a1 = edge(graph, "B1", "A1");
        Comparator byTable = new Comparator() {
            public int compare(Object o1, Object o2) {
                // Orders rows by their first letter, which is the table.
                return ((String) o1).charAt(0) - ((String) o2).charAt(0);
            }
        };
        Comparator reverse = Collections.reverseOrder(byTable);

        DepthFirstAnalysis dfa = new DepthFirstAnalysis(graph);
        List sorted = dfa.getSortedNodes(byTable);
        // A rows come before B rows. Within a table, the order in which the rows were added is
        // kept.
        assertEquals(Arrays.asList(new Object[]{ "A2", "A1", "B2", "B1" }), sorted);
        assertEquals(Collections.singletonList(b1a1), dfa.getEdges(Edge.TYPE_BACK));
        assertOrder(graph, sorted, dfa.getEdges(Edge.TYPE_BACK));

        // starting from the B rows breaks the cycle at the other edge
        sorted = dfa.getSortedNodes(reverse);
        assertEquals(Collections.singletonList(a1b1), dfa.getEdges(Edge.TYPE_BACK));
        assertOrder(graph, sorted, dfa.getEdges(Edge.TYPE_BACK));
    }
}
