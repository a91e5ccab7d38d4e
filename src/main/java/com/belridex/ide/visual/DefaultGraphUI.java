/*
 * Paints graph actors as bordered labels and edges as coloured lines, sharing one JLabel for all
 * measuring and painting. getUnscaledSize and drawActor both set the label's text to the actor's
 * toString before using it, so an actor's size depends only on that text and the etched border.
 * getAnchor picks a side of each actor from its hash code and places a directed point there.
 * drawEdge picks the line colour from the pair of anchor directions, and drawing draws the pending
 * line from the selected actor to the cursor. newLayout supplies the grid layout that the
 * component uses to place actors.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Default implementation of GraphUI that prints out simple JLabels that are
 * joined by crappy lines.
 */
public class DefaultGraphUI
    implements GraphUI
{
    /**
     * Single shared label whose text is overwritten by every size or paint call, so each caller
     * must set the text before reading its size.
     */
    private final JLabel label = new JLabel();

    public DefaultGraphUI()
    {
        label.setBorder(BorderFactory.createEtchedBorder());
    }

    public Dimension getUnscaledSize(ActorInfo info)
    {
        label.setText(info.getActor().toString());
        return label.getPreferredSize();
    }

    public void drawing(Drawing drawing, GraphSelection sel,
        AnchorSet anchors, Point at, Graphics g)
    {
        // The pending edge is drawn from the selected actor's anchor to the cursor, with the
        // cursor side given direction NORTH.
        Color color = Color.blue.brighter().brighter();
        // Callers must pass a selection that holds an actor; GraphComponent only calls this while
        // it has a selection.
        DirectedPoint from = getAnchor(sel.getSelection());
        g.setColor(color);
        LineHelper.draw(g, from, new DirectedPoint(at, SwingConstants.NORTH));
    }

    public void drawActor(ActorInfo actor, JComponent owner, AnchorSet anchors,
        GraphSelection selected, Graphics g)
    {
        label.setText(actor.getActor().toString());
        Dimension dim = label.getPreferredSize();
        // ActorInfo serves as the rectangle's top-left point, so the label is painted at the
        // actor's layout position with its preferred size.
        SwingUtilities.paintComponent(g, label, owner,
            new Rectangle(actor, dim));
        // The outline is drawn one pixel up and to the left of the actor, using the label's size,
        // and only for the selected actor.
        if ((selected != null) && (selected.getSelection() == actor))
            g.drawRect(actor.x - 1, actor.y - 1, dim.width, dim.height);
    }

    public void drawEdge(Edge edge, ActorInfo from, ActorInfo to,
        AnchorSet anchors, GraphSelection selection, Graphics g)
    {
        // Red stays only when no case below matches; SOUTH to NORTH anchors also give red.
        Color color = Color.red;
        DirectedPoint fromPoint = getAnchor(from);
        DirectedPoint toPoint = getAnchor(to);
        // colour depends on the directions of both anchors (NORTH, EAST, SOUTH, WEST)
        switch (fromPoint.direction)
        {
            case SwingConstants.NORTH:
                switch (toPoint.direction)
                {
                    case SwingConstants.NORTH:
                        color = Color.yellow;
                        break;
                    case SwingConstants.EAST:
                        color = Color.magenta;
                        break;
                    case SwingConstants.SOUTH:
                        color = Color.red;
                        break;
                    case SwingConstants.WEST:
                        color = Color.pink;
                        break;
                }
                break;
            case SwingConstants.EAST:
                switch (toPoint.direction)
                {
                    case SwingConstants.NORTH:
                        color = Color.orange;
                        break;
                    case SwingConstants.EAST:
                        color = Color.green;
                        break;
                    case SwingConstants.SOUTH:
                        color = Color.cyan;
                        break;
                    case SwingConstants.WEST:
                        color = Color.blue;
                        break;
                }
                break;
            case SwingConstants.SOUTH:
                switch (toPoint.direction)
                {
                    case SwingConstants.NORTH:
                        color = Color.orange.darker().darker();
                        break;
                    case SwingConstants.EAST:
                        color = Color.black;
                        break;
                    case SwingConstants.SOUTH:
                        color = Color.cyan.darker().darker();
                        break;
                    case SwingConstants.WEST:
                        color = Color.gray;
                        break;
                }
                break;
            case SwingConstants.WEST:
                switch (toPoint.direction)
                {
                    case SwingConstants.NORTH:
                        color = Color.orange.brighter().brighter();
                        break;
                    case SwingConstants.EAST:
                        color = Color.green.darker().darker();
                        break;
                    case SwingConstants.SOUTH:
                        color = Color.cyan.brighter().brighter();
                        break;
                    case SwingConstants.WEST:
                        color = Color.blue.darker().darker();
                        break;
                }
                break;
        }
        g.setColor(color);
        LineHelper.draw(g, fromPoint, toPoint);
    }

    /**
     * Each hash code maps to one of the odd SwingConstants values 1, 3, 5 or 7, so the same actor
     * always anchors on the same side. For a hash code of 6, 6 & 3 = 2, 2 * 2 + 1 = 5 and 8 - 5 =
     * 3, which is EAST; 0 gives WEST, 1 SOUTH, 2 EAST and 3 NORTH.
     */
    private DirectedPoint getAnchor(ActorInfo actor)
    {
        // picks one of the sides NORTH, EAST, SOUTH, WEST from the actor's hash code
        int dirValue = 8 - ((actor.getActor().hashCode() & 3) * 2 + 1);
        Dimension d = getUnscaledSize(actor);
        // Anchor points are in unscaled layout units, built from the actor's position and the
        // label size.
        switch (dirValue)
        {
            // Direction NORTH anchors at the top centre, EAST at the right middle, SOUTH at the
            // bottom centre, WEST at the left middle.
            case SwingConstants.NORTH:
                // For an actor at (10, 20) sized 80 by 16, NORTH anchors at (50, 20), EAST at (90,
                // 28), SOUTH at (50, 36) and WEST at (10, 28).
                return new DirectedPoint(actor.x + (d.width / 2), actor.y,
                    SwingConstants.NORTH);
            case SwingConstants.EAST:
                return new DirectedPoint(actor.x + d.width,
                    actor.y + (d.height / 2), SwingConstants.EAST);
            case SwingConstants.SOUTH:
                return new DirectedPoint(actor.x + (d.width / 2),
                    actor.y + d.height, SwingConstants.SOUTH);
            case SwingConstants.WEST:
                return new DirectedPoint(actor.x, actor.y + (d.height / 2),
                    SwingConstants.WEST);
            default:
                return null;
        }
    }

    /**
     * A fresh layout is returned on each call, so each call from GraphComponent lays out the graph
     * from scratch.
     */
    public GraphLayout newLayout()
    {
        return new GridGraphLayout();
    }
}
