package com.belridex.ide.visual;

import java.awt.Point;
import java.util.EventObject;

/**
 * A node of a graph component was selected.
 */
public class GraphSelectionEvent
    extends EventObject
{
    private final GraphSelection _selection;

    /**
     * The selection must not be null; getNode and getOffset read through it on every call.
     */
    public GraphSelectionEvent(GraphComponent source, GraphSelection selection)
    {
        super(source);
        _selection = selection;
    }

    /**
     * The selected graph node.
     */
    public Object getNode()
    {
        return _selection.getSelection().getActor();
    }

    /**
     * Where the node was hit, relative to its origin.
     */
    public Point getOffset()
    {
        return _selection.getOffset();
    }
}
