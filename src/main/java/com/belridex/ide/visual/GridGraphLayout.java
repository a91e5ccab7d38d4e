/*
 * Gives grid positions to a graph's nodes. When the layout is kept, nodes the component already
 * shows keep their ActorInfo and place. Only nodes new to it go into grid cells that overlap none
 * of the kept actors. Every cell is as large as the biggest actor plus PAD on each side, so lines
 * can run between actors. Each doLayout call rebuilds the node-to-info map and the overall extent,
 * which the getters then read.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Graph;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Places the nodes of a graph on a grid of about sqrt(n) columns, leaving
 * room between the cells for the lines.
 */
public class GridGraphLayout
    implements GraphLayout
{
    private static final int PAD = 2 * LineHelper.MIN;

    private Map _infos = new LinkedHashMap();
    private Dimension _size = new Dimension();

    public void doLayout(Graph graph, GraphComponent component, boolean initial)
    {
        // Stays empty on an initial layout, so every node then counts as fresh.
        Map old = new HashMap();
        if (!initial)
        {
            ActorInfo[] infos = component.getActorInfos();
            for (int i = 0; i < infos.length; i++)
                old.put(infos[i].getActor(), infos[i]);
        }

        GraphUI ui = component.getGraphUI();
        _infos = new LinkedHashMap();
        List placed = new ArrayList();
        List fresh = new ArrayList();
        int cellW = 0;
        int cellH = 0;
        for (Iterator i = graph.getNodes().iterator(); i.hasNext();)
        {
            Object node = i.next();
            ActorInfo info = (ActorInfo) old.get(node);
            if (info == null)
            {
                info = new ActorInfo(node, 0, 0);
                fresh.add(info);
            }
            _infos.put(node, info);
            Dimension d = ui.getUnscaledSize(info);
            // Only kept actors block cells; fresh ones sit at 0,0 until they are placed below.
            if (old.containsKey(node))
                placed.add(new Rectangle(info, d));
            cellW = Math.max(cellW, d.width);
            cellH = Math.max(cellH, d.height);
        }
        cellW += 2 * PAD;
        cellH += 2 * PAD;

        // new actors take the free cells in order
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(_infos.size())));
        // Cells are numbered row by row over ceil(sqrt(n)) columns, with at least 1 for an empty
        // graph: 5 nodes give 3 columns, and cell 4 lies at column 1, row 1. The counter carries
        // on from one fresh actor to the next, so no two of them share a cell.
        int cell = 0;
        for (Iterator i = fresh.iterator(); i.hasNext();)
        {
            ActorInfo info = (ActorInfo) i.next();
            Rectangle r;
            do
            {
                r = new Rectangle((cell % cols) * cellW, (cell / cols) * cellH, cellW, cellH);
                cell++;
            }
            while (intersects(r, placed));
            // Inset by PAD, so the gap around the actor inside its cell is left for lines.
            info.x = r.x + PAD;
            info.y = r.y + PAD;
        }

        _size = new Dimension();
        for (Iterator i = _infos.values().iterator(); i.hasNext();)
        {
            ActorInfo info = (ActorInfo) i.next();
            Dimension d = ui.getUnscaledSize(info);
            _size.width = Math.max(_size.width, info.x + d.width + PAD);
            _size.height = Math.max(_size.height, info.y + d.height + PAD);
        }
    }

    private static boolean intersects(Rectangle r, List rects)
    {
        for (Iterator i = rects.iterator(); i.hasNext();)
            if (r.intersects((Rectangle) i.next()))
                return true;
        return false;
    }

    public Map getInfoMap()
    {
        return _infos;
    }

    public Dimension getPreferredSize()
    {
        return _size;
    }
}
