package com.belridex.ide.visual;

import com.belridex.graph.Graph;

import java.awt.Dimension;
import java.util.Map;

/**
 * Places the nodes of a graph.
 */
public interface GraphLayout
{
    /**
     * Places every node of the graph.
     *
     * @param initial false to keep the places the component's actors already
     * have
     */
    public void doLayout(Graph graph, GraphComponent component, boolean initial);

    /**
     * Node to {@link ActorInfo}, after {@link #doLayout}.
     */
    public Map getInfoMap();

    /**
     * The extent of all actors.
     */
    public Dimension getPreferredSize();
}
