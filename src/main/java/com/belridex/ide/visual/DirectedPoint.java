package com.belridex.ide.visual;

import java.awt.Point;

/**
 * A point with the direction a line leaves it in: SwingConstants.NORTH (up),
 * EAST, SOUTH or WEST.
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

    /**
     * Copies the coordinates, so later moves of p do not affect this point.
     */
    public DirectedPoint(Point p, int direction)
    {
        this(p.x, p.y, direction);
    }
}
