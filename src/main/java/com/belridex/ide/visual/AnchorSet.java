package com.belridex.ide.visual;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;

/**
 * Hands out anchor points along the sides of actors during one paint, so
 * that several lines leaving one side do not lie on top of each other.
 */
public class AnchorSet
{
    private final int _spacing;
    private final Map _used = new HashMap();

    /**
     * @param spacing pixels between neighbouring anchors on a side
     */
    public AnchorSet(int spacing)
    {
        _spacing = spacing;
    }

    /**
     * The next free anchor on the given side (SwingConstants.NORTH, EAST,
     * SOUTH or WEST) of the actor bounds: the side's middle first, then
     * alternately after and before it; each one pads a little further out
     * than the one before.
     */
    public AnchorPoint getAnchor(Rectangle bounds, int direction)
    {
        // Actors with equal bounds share one counter, because the key is built from the bounds'
        // text.
        String key = bounds + "/" + direction;
        Integer count = (Integer) _used.get(key);
        int n = (count == null) ? 0 : count.intValue();
        // Counts only grow; only a new set starts every side at its middle again.
        _used.put(key, new Integer(n + 1));

        // For n = 0, 1, 2, 3, 4 this gives shifts of 0, +s, -s, +2s and -2s, where s is the
        // spacing.
        int shift = ((n + 1) / 2) * _spacing * ((n % 2 == 0) ? -1 : 1);
        // Each further anchor runs one spacing longer, so parallel lines bend at different
        // distances.
        int length = LineHelper.MIN + n * _spacing;
        switch (direction)
        {
            case SwingConstants.NORTH:
                return new AnchorPoint(bounds.x + bounds.width / 2 + shift, bounds.y,
                    SwingConstants.NORTH, length);
            case SwingConstants.EAST:
                return new AnchorPoint(bounds.x + bounds.width, bounds.y + bounds.height / 2 + shift,
                    SwingConstants.EAST, length);
            case SwingConstants.SOUTH:
                return new AnchorPoint(bounds.x + bounds.width / 2 + shift, bounds.y + bounds.height,
                    SwingConstants.SOUTH, length);
            case SwingConstants.WEST:
                return new AnchorPoint(bounds.x, bounds.y + bounds.height / 2 + shift,
                    SwingConstants.WEST, length);
            default:
                throw new IllegalArgumentException("direction:" + direction);
        }
    }
}
