package com.belridex.ide.visual;

import java.awt.Point;

/**
 * The selected actor of a graph component.
 */
public class GraphSelection
{
    /**
     * These are the values of getType; the constructor does not check them.
     */
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int POPUP = 3;

    private final ActorInfo _info;
    private final Point _offset;
    private final int _type;
    private final Point _orig;

    /**
     * @param offset where the actor was hit, relative to its origin
     * @param type {@link #SINGLE}, {@link #DOUBLE} or {@link #POPUP}
     */
    public GraphSelection(ActorInfo info, Point offset, int type)
    {
        _info = info;
        _offset = offset;
        _type = type;
        // This is a copy, so it keeps the place at selection time while the actor's info, a
        // mutable Point, is moved.
        _orig = new Point(info.x, info.y);
    }

    public ActorInfo getSelection()
    {
        return _info;
    }

    /**
     * The actor's location when it was selected.
     */
    public Point getOrigLocation()
    {
        return _orig;
    }

    public Point getOffset()
    {
        return _offset;
    }

    public int getType()
    {
        return _type;
    }
}
