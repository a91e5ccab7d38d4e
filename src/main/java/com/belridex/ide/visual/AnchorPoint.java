package com.belridex.ide.visual;

/**
 * A {@link DirectedPoint} on an actor's side with its own padding: a line
 * leaves it straight for <code>length</code> pixels before turning.
 */
public class AnchorPoint
    extends DirectedPoint
{
    /**
     * Public and mutable, like the coordinates inherited from Point.
     */
    public int length;

    public AnchorPoint(int x, int y, int direction, int length)
    {
        super(x, y, direction);
        this.length = length;
    }
}
