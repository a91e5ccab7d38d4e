package com.belridex.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A graph of arbitrary node objects joined by {@link Edge}s. Several edges
 * may join the same nodes. Nodes and edges keep the order they were added
 * in.
 *
 * @nojavadoc
 */
public class Graph {
    /**
     * Insertion order is kept, and DepthFirstAnalysis uses it as the default search order. Nodes
     * are matched by equals and hashCode, so equal objects count as one node.
     */
    private final Set _nodes = new LinkedHashSet();
    private final Set _edges = new LinkedHashSet();

    /**
     * Add a node; adding a node already in the graph does nothing.
     */
    public void addNode(Object node) {
        _nodes.add(node);
    }

    /**
     * Add an edge, adding its end nodes if they are not in the graph yet.
     */
    public void addEdge(Edge edge) {
        _nodes.add(edge.getFrom());
        _nodes.add(edge.getTo());
        // Adding the same Edge object again changes nothing.
        _edges.add(edge);
    }

    /**
     * Remove a node together with the edges that touch it. Return false if
     * it was not in the graph.
     */
    public boolean removeNode(Object node) {
        if (!_nodes.remove(node))
            return false;
        // Edges are removed through the iterator; removing from the set during the loop would
        // throw ConcurrentModificationException.
        for (Iterator itr = _edges.iterator(); itr.hasNext();) {
            Edge edge = (Edge) itr.next();
            if (node.equals(edge.getFrom()) || node.equals(edge.getTo()))
                itr.remove();
        }
        return true;
    }

    /**
     * Return the nodes, unmodifiable.
     */
    public Collection getNodes() {
        // These are live views, so later adds and removes show through them.
        return Collections.unmodifiableSet(_nodes);
    }

    /**
     * Return the edges, unmodifiable.
     */
    public Collection getEdges() {
        return Collections.unmodifiableSet(_edges);
    }
}
