package com.belridex.graph;

/**
 * An edge of a {@link Graph}, directed or undirected, that may carry a user
 * object. A {@link DepthFirstAnalysis} sets its type.
 *
 * @nojavadoc
 */
public class Edge {
    /**
     * Type of an edge a depth first search followed to a new node.
     */
    public static final int TYPE_TREE = 1;
    /**
     * Type of an edge to a node whose search is still in progress (it
     * closes a cycle; a self-loop is one too).
     */
    public static final int TYPE_BACK = 2;
    /**
     * Type of an edge to a node whose search has finished (forward or
     * cross edge).
     */
    public static final int TYPE_FORWARD = 3;

    /**
     * Edge does not override equals, so a graph's edge set holds edges by identity. Two edges with
     * the same ends are both kept.
     */
    private final Object _from;
    private final Object _to;
    private final boolean _directed;
    private Object _userObject = null;
    /**
     * Stays 0 until a search reaches the edge. Each later search overwrites it.
     */
    private int _type = 0;

    public Edge(Object from, Object to, boolean directed) {
        _from = from;
        _to = to;
        _directed = directed;
    }

    public Object getFrom() {
        return _from;
    }

    public Object getTo() {
        return _to;
    }

    public boolean isDirected() {
        return _directed;
    }

    public Object getUserObject() {
        return _userObject;
    }

    public void setUserObject(Object userObject) {
        _userObject = userObject;
    }

    /**
     * Return the type the last analysis gave this edge, or 0 if none did.
     */
    public int getType() {
        return _type;
    }

    /**
     * Package-private, so only classes in this package set the type.
     */
    void setType(int type) {
        _type = type;
    }
}
