package com.belridex.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Depth first search over the directed edges of a graph. It gives every
 * directed edge a type ({@link Edge#TYPE_TREE}, {@link Edge#TYPE_BACK} or
 * {@link Edge#TYPE_FORWARD}) and sorts the nodes so that for every edge
 * that is not a back edge, its from node comes before its to node.
 * Undirected edges are left without a type and do not affect the order.
 *
 * @nojavadoc
 */
public class DepthFirstAnalysis {
    /**
     * Colours are compared by identity. A node missing from the colour map is unvisited, GRAY
     * means it is still on the stack, and BLACK means all its out edges are done.
     */
    private static final Object GRAY = new Object();
    private static final Object BLACK = new Object();

    private final Graph _graph;
    /**
     * Nodes in the order of the last search, and each node's directed
     * outgoing edges in that order.
     */
    private List _nodes;
    private Map _out;

    /**
     * Search the graph, taking the nodes in the order they were added.
     */
    public DepthFirstAnalysis(Graph graph) {
        _graph = graph;
        analyze(null);
    }

    /**
     * Return all nodes sorted so that for every edge that is not a back
     * edge, its from node comes first. A non-null comparator orders the
     * nodes where the edges leave a choice, keeping equal nodes together
     * where they can be; the search is then repeated in that order, which
     * may change which edges are back edges, so read {@link #getEdges}
     * after this call.
     */
    public List getSortedNodes(Comparator comp) {
        if (comp != null)
            analyze(comp);

        // rank of each node in the search order, and count of its incoming
        // edges that are not back edges
        Map rank = new HashMap();
        // Indexed by rank, so in[i] belongs to _nodes.get(i).
        int[] in = new int[_nodes.size()];
        for (int i = 0; i < _nodes.size(); i++)
            rank.put(_nodes.get(i), Integer.valueOf(i));
        for (Iterator itr = getDirectedEdges().iterator(); itr.hasNext();) {
            Edge edge = (Edge) itr.next();
            // Back edges are left out of the count. The edges that remain never form a cycle, so
            // every node reaches in[i] == 0 and ends up in the result.
            if (edge.getType() != Edge.TYPE_BACK)
                in[((Integer) rank.get(edge.getTo())).intValue()]++;
        }

        // repeatedly take the first node in search order that has no
        // remaining incoming edge
        TreeSet ready = new TreeSet();
        for (int i = 0; i < in.length; i++)
            if (in[i] == 0)
                ready.add(Integer.valueOf(i));
        List sorted = new ArrayList(_nodes.size());
        while (!ready.isEmpty()) {
            Integer first = (Integer) ready.first();
            ready.remove(first);
            Object node = _nodes.get(first.intValue());
            sorted.add(node);
            for (Iterator itr = getOut(node).iterator(); itr.hasNext();) {
                Edge edge = (Edge) itr.next();
                if (edge.getType() == Edge.TYPE_BACK)
                    continue;
                Integer to = (Integer) rank.get(edge.getTo());
                // A node with two non-back incoming edges is added only after both of their from
                // nodes have been taken.
                if (--in[to.intValue()] == 0)
                    ready.add(to);
            }
        }
        return sorted;
    }

    /**
     * Return the edges of the given type, as the last search found them.
     */
    public Collection getEdges(int type) {
        List edges = new ArrayList();
        for (Iterator itr = getDirectedEdges().iterator(); itr.hasNext();) {
            Edge edge = (Edge) itr.next();
            if (edge.getType() == type)
                edges.add(edge);
        }
        return edges;
    }

    /**
     * Run the search, taking roots and neighbours in the order of the given
     * comparator (null for the order they were added in).
     */
    private void analyze(final Comparator comp) {
        // Both fields are rebuilt on every search, so nodes and edges added to the graph since the
        // last search are included.
        _nodes = new ArrayList(_graph.getNodes());
        _out = new HashMap();
        for (Iterator itr = getDirectedEdges().iterator(); itr.hasNext();) {
            Edge edge = (Edge) itr.next();
            List out = (List) _out.get(edge.getFrom());
            if (out == null) {
                out = new ArrayList();
                _out.put(edge.getFrom(), out);
            }
            out.add(edge);
        }
        if (comp != null) {
            // sorts are stable, so equal elements keep the order they
            // were added in
            Collections.sort(_nodes, comp);
            Comparator byTo = new Comparator() {
                public int compare(Object o1, Object o2) {
                    return comp.compare(((Edge) o1).getTo(),
                        ((Edge) o2).getTo());
                }
            };
            // Reordering each node's out edges changes which edges are reached first, and so which
            // become tree edges rather than forward edges.
            for (Iterator itr = _out.values().iterator(); itr.hasNext();)
                Collections.sort((List) itr.next(), byTo);
        }

        // iterative, so long chains of nodes cannot overflow the stack;
        // each stack entry is a node and the iterator over its out edges
        Map color = new HashMap();
        LinkedList stack = new LinkedList();
        for (Iterator roots = _nodes.iterator(); roots.hasNext();) {
            Object root = roots.next();
            // A node already coloured was reached from an earlier root and is not a new root.
            if (color.containsKey(root))
                continue;
            color.put(root, GRAY);
            stack.add(new Object[]{ root, getOut(root).iterator() });
            while (!stack.isEmpty()) {
                Object[] top = (Object[]) stack.getLast();
                Iterator edges = (Iterator) top[1];
                if (!edges.hasNext()) {
                    color.put(top[0], BLACK);
                    stack.removeLast();
                    continue;
                }

                Edge edge = (Edge) edges.next();
                Object to = edge.getTo();
                Object c = color.get(to);
                // Every directed edge is visited once and typed here. A self-loop finds its own
                // from node GRAY and becomes a back edge.
                if (c == null) {
                    edge.setType(Edge.TYPE_TREE);
                    color.put(to, GRAY);
                    stack.add(new Object[]{ to, getOut(to).iterator() });
                } else if (c == GRAY)
                    edge.setType(Edge.TYPE_BACK);
                else
                    edge.setType(Edge.TYPE_FORWARD);
            }
        }
    }

    private List getOut(Object node) {
        List out = (List) _out.get(node);
        // Nodes with no directed out edge share the immutable empty list, which is only iterated,
        // never sorted or added to.
        return (out == null) ? Collections.EMPTY_LIST : out;
    }

    private List getDirectedEdges() {
        List edges = new ArrayList();
        for (Iterator itr = _graph.getEdges().iterator(); itr.hasNext();) {
            Edge edge = (Edge) itr.next();
            // Undirected edges are dropped here, so they never get a type.
            if (edge.isDirected())
                edges.add(edge);
        }
        return edges;
    }
}
