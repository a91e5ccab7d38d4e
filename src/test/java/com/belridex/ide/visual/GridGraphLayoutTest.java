/*
 * Builds a two-node graph shown by a GraphComponent, moves actor a by hand, then adds node c to
 * the graph. It checks that the component made an actor for c, left a at its dragged point, and
 * placed c where its box overlaps neither a's nor b's. Each box pairs an actor's position with the
 * unscaled size that the GraphUI reports.
 */
package com.belridex.ide.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

/**
 * A node added to a shown graph is placed without moving the actors the
 * user dragged.
 */
public class GridGraphLayoutTest
{
    @Test
    public void newNodeKeepsDraggedActors()
    {
        Graph graph = new Graph();
        graph.addNode("a");
        graph.addNode("b");
        graph.addEdge(new Edge("a", "b", true));
        GraphComponent component = new GraphComponent(graph);
        ActorInfo a = component.getInfo("a");
        a.x = 400;
        a.y = 300;

        // The node is added after the component exists, so c only gets an actor if the component
        // picks up changes to its graph.
        graph.addNode("c");
        ActorInfo c = component.getInfo("c");
        assertNotNull(c);
        // Copying into plain Points compares only x and y, here 400 and 300.
        assertEquals(new Point(400, 300), new Point(component.getInfo("a")));
        GraphUI ui = component.getGraphUI();
        Rectangle cBox = new Rectangle(c, ui.getUnscaledSize(c));
        ActorInfo b = component.getInfo("b");
        assertFalse(cBox.intersects(new Rectangle(b, ui.getUnscaledSize(b))));
        assertFalse(cBox.intersects(new Rectangle(a, ui.getUnscaledSize(a))));
    }
}
