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
import javax.swing.SwingUtilities;

/**
 * Default implementation of GraphUI that prints out simple JLabels that are
 * joined by crappy lines.
 */
public class DefaultGraphUI
    implements GraphUI
{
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
        // cursor side given direction 1.
        Color color = Color.blue.brighter().brighter();
        DirectedPoint from = getAnchor(sel.getSelection());
        g.setColor(color);
        LineHelper.draw(g, from, new DirectedPoint(at, 1));
    }

    public void drawActor(ActorInfo actor, JComponent owner, AnchorSet anchors,
        GraphSelection selected, Graphics g)
    {
        // One shared label is re-texted for every measurement and paint, so its preferred size
        // always reflects the last actor set.
        label.setText(actor.getActor().toString());
        Dimension dim = label.getPreferredSize();
        SwingUtilities.paintComponent(g, label, owner,
            new Rectangle(actor, dim));
        // The selection outline sits one pixel up and to the left of the actor's origin.
        if ((selected != null) && (selected.getSelection() == actor))
            g.drawRect(actor.x - 1, actor.y - 1, dim.width, dim.height);
    }

    public void drawEdge(Edge edge, ActorInfo from, ActorInfo to,
        AnchorSet anchors, GraphSelection selection, Graphics g)
    {
        Color color = Color.red;
        DirectedPoint fromPoint = getAnchor(from);
        DirectedPoint toPoint = getAnchor(to);
        // colour depends on the directions of both anchors (1, 3, 5, 7)
        switch (fromPoint.direction)
        {
            case 1:
                switch (toPoint.direction)
                {
                    case 1:
                        color = Color.yellow;
                        break;
                    case 3:
                        color = Color.magenta;
                        break;
                    case 5:
                        color = Color.red;
                        break;
                    case 7:
                        color = Color.pink;
                        break;
                }
                break;
            case 3:
                switch (toPoint.direction)
                {
                    case 1:
                        color = Color.orange;
                        break;
                    case 3:
                        color = Color.green;
                        break;
                    case 5:
                        color = Color.cyan;
                        break;
                    case 7:
                        color = Color.blue;
                        break;
                }
                break;
            case 5:
                switch (toPoint.direction)
                {
                    case 1:
                        color = Color.orange.darker().darker();
                        break;
                    case 3:
                        color = Color.black;
                        break;
                    case 5:
                        color = Color.cyan.darker().darker();
                        break;
                    case 7:
                        color = Color.gray;
                        break;
                }
                break;
            case 7:
                switch (toPoint.direction)
                {
                    case 1:
                        color = Color.orange.brighter().brighter();
                        break;
                    case 3:
                        color = Color.green.darker().darker();
                        break;
                    case 5:
                        color = Color.cyan.brighter().brighter();
                        break;
                    case 7:
                        color = Color.blue.darker().darker();
                        break;
                }
                break;
        }
        g.setColor(color);
        LineHelper.draw(g, fromPoint, toPoint);
    }

    private DirectedPoint getAnchor(ActorInfo actor)
    {
        // picks one of the sides 1, 3, 5, 7 from the actor's hash code
        int dirValue = 8 - ((actor.getActor().hashCode() & 3) * 2 + 1);
        // Measuring resets the shared label's text to this actor.
        Dimension d = getUnscaledSize(actor);
        switch (dirValue)
        {
            // Direction 1 anchors at the top centre, 3 at the right middle, 5 at the bottom
            // centre, 7 at the left middle.
            case 1:
                return new DirectedPoint(actor.x + (d.width / 2), actor.y,
                    1);
            case 3:
                return new DirectedPoint(actor.x + d.width,
                    actor.y + (d.height / 2), 3);
            case 5:
                return new DirectedPoint(actor.x + (d.width / 2),
                    actor.y + d.height, 5);
            case 7:
                return new DirectedPoint(actor.x, actor.y + (d.height / 2),
                    7);
            default:
                return null;
        }
    }

    public GraphLayout newLayout()
    {
        return new GridGraphLayout();
    }
}
