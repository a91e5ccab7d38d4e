/*
 * Carries a drawn line from a graph component to its listeners: the start node and its hit offset
 * come from the selection, and the end node comes from the reached actor, with its own offset.
 */
package com.belridex.ide.visual;

import java.awt.Point;
import java.util.EventObject;

/**
 * The user drew a line from the selected node to another.
 */
public class GraphDrawingEvent
    extends EventObject
{
    private final GraphSelection _from;
    private final ActorInfo _to;
    private final Point _offsetTo;

    public GraphDrawingEvent(GraphComponent source, GraphSelection from,
        ActorInfo to, Point offsetTo)
    {
        super(source);
        _from = from;
        _to = to;
        _offsetTo = offsetTo;
    }

    public Object getFromNode()
    {
        // Read through the selection's ActorInfo rather than stored here.
        return _from.getSelection().getActor();
    }

    public Point getOffsetFrom()
    {
        return _from.getOffset();
    }

    public Object getToNode()
    {
        return _to.getActor();
    }

    public Point getOffsetTo()
    {
        return _offsetTo;
    }
}
