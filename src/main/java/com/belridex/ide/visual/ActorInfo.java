package com.belridex.ide.visual;

import java.awt.Point;

/**
 * The place (layout coordinates) of a graph node's drawing.
 */
public class ActorInfo
    extends Point
{
    /**
     * Fixed for the object's life; the place, inherited from Point, is mutable and layouts move
     * it.
     */
    private final Object _actor;

    public ActorInfo(Object actor, int x, int y)
    {
        super(x, y);
        _actor = actor;
    }

    /**
     * The graph node drawn here.
     */
    public Object getActor()
    {
        return _actor;
    }
}
