package com.belridex.ide.visual;

import com.belridex.graph.Edge;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * Draws the parts of a graph component, in layout coordinates.
 */
public interface GraphUI
{
    /**
     * The size of the actor's drawing.
     */
    public Dimension getUnscaledSize(ActorInfo info);

    /**
     * Anchors taken from this set count toward the ones the same set hands out later.
     */
    public void drawActor(ActorInfo actor, JComponent owner, AnchorSet anchors,
        GraphSelection selection, Graphics g);

    public void drawEdge(Edge edge, ActorInfo from, ActorInfo to,
        AnchorSet anchors, GraphSelection selection, Graphics g);

    /**
     * Draws the line being drawn from the selection to the cursor.
     */
    public void drawing(Drawing drawing, GraphSelection selection,
        AnchorSet anchors, Point cursor, Graphics g);

    /**
     * A new layout for the graph component.
     */
    public GraphLayout newLayout();
}
