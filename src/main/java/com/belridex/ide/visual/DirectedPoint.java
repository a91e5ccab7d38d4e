package com.belridex.ide.visual;

import java.awt.Point;

/**
 * A point with the direction a line leaves it in: 1 north (up), 3 east,
 * 5 south, 7 west.
 */
public class DirectedPoint
    extends Point
{
    public int direction;

    public DirectedPoint(int x, int y, int direction)
    {
        super(x, y);
        this.direction = direction;
    }

    public DirectedPoint(Point p, int direction)
    {
        this(p.x, p.y, direction);
    }
}
