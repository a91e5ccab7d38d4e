/*
 * Swing panel that lays out a Graph through its GraphUI, keeps an ActorInfo position for each node
 * and paints the graph under a zoom factor. Painting runs in layers: unselected edges, then
 * actors, then selected edges, then the pending line while drawing. Mouse handlers hit-test in
 * layout units by dividing pixels by the zoom. A press selects an actor, or completes a drawing
 * that startDrawing began, and dragging moves the selected actor and grows the extent _maxx/_maxy.
 * Selection, drawing and dragging state is shared between the mouse handlers, painting and the
 * listener notifications. Key bindings reset or step the zoom.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.ide.util.IdeUtils;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Graph Component.  Renders a graph provided to the GraphUI.
 */
public class GraphComponent extends JPanel
    implements Scrollable
{
    /**
     * Painted at 70% opacity; used only for the actor that is being dragged.
     */
    private final AlphaComposite TRANSPARENCY = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
    private Graph _graph;
    private GraphUI _ui;
    private ContextProvider _provider;
    /**
     * Paint and hit-test order: the last entry is painted on top and is hit-tested first.
     */
    private List _objects = new ArrayList();
    /**
     * Maps each graph node to its ActorInfo; replaced whenever the layout is rebuilt.
     */
    private Map _infoMap;
    /**
     * The layout extent in unscaled units; init sets it, while rebuildLayout and dragging only
     * ever enlarge it.
     */
    private int _maxx;
    private int _maxy;
    /**
     * Zoom factor; scaleViewport rejects any step that would take it below 0.1 or above 3.0.
     */
    double scale = 1.0;
    private Drawing drawing = null;
    /**
     * Pointer position in layout units, set only while drawing and while the pointer is inside the
     * component.
     */
    private Point cursor = null;
    private boolean dragging = false;
    private GraphSelection selection = null;
    /**
     * Every notification loop iterates over a copy of this set, so a listener may add or remove
     * listeners during a callback.
     */
    private Set _listeners = new HashSet();
    private boolean _frozen = false;
    /**
     * Raw component pixel position of the last press that hit an actor; selection offsets and drag
     * distances are measured from it.
     */
    private Point2D.Double click;

    public GraphComponent(Graph graph)
    {
        this(graph, new DefaultGraphUI());
    }

    /**
     * _graph and _ui must be assigned before init, which lays out the graph through the UI.
     */
    public GraphComponent(Graph graph, GraphUI ui)
    {
        _graph = graph;
        _ui = ui;
        addMouseListener(new Click(this));
        addMouseMotionListener(new Motion(this));
        init();
        installActions();
    }

    public Graph getGraph()
    {
        return _graph;
    }

    public GraphUI getGraphUI()
    {
        return _ui;
    }

    public void setContextProvider(ContextProvider provider)
    {
        _provider = provider;
    }

    public ContextProvider getContextProvider()
    {
        return _provider;
    }

    public boolean isFrozen()
    {
        return _frozen;
    }

    public void setFrozen(boolean frozen)
    {
        _frozen = frozen;
    }

    /**
     * Returns the object currently selected within the graph, or
     * null if no node is selected.
     */
    public GraphSelection getSelection()
    {
        return selection;
    }

    /**
     * Attempts to bring the input graph object into view within the graph.
     */
    public boolean scrollTo(Object node)
    {
        // The viewport is looked for as the parent or the grandparent of this panel.
        JViewport viewport = null;
        if (getParent() instanceof JViewport)
            viewport = (JViewport) getParent();
        else if (getParent().getParent() instanceof JViewport)
            viewport = (JViewport) getParent().getParent();
        if (viewport != null)
        {
            Rectangle viewRect = viewport.getViewRect();
            ActorInfo info = getInfo(node);
            Dimension dim = _ui.getUnscaledSize(info);
            Rectangle scaledRect = new Rectangle(viewRect);
            // The view rectangle is converted to layout units by dividing by the zoom: at zoom 2,
            // a view x of 400 becomes 200, so it can be compared with the actor's unscaled
            // rectangle.
            scaledRect.x = scale(scaledRect.x);
            scaledRect.y = scale(scaledRect.y);
            scaledRect.width = scale(scaledRect.width);
            scaledRect.height = scale(scaledRect.height);
            if (!scaledRect.contains(new Rectangle(info, dim)))
            {
                Point pos = new Point();
                // The actor's layout position is multiplied back to pixels, then clamped so the
                // view neither runs past the scaled extent nor goes below 0.
                pos.x = unscale(info.x);
                pos.y = unscale(info.y);
                if ((pos.x + viewRect.width) > unscale(_maxx))
                    pos.x = unscale(_maxx) - viewRect.width;
                if ((pos.y + viewRect.height) > unscale(_maxy))
                    pos.y = unscale(_maxy) - viewRect.height;
                if (pos.x < 0)
                    pos.x = 0;
                if (pos.y < 0)
                    pos.y = 0;
                viewport.setViewPosition(pos);
                // Returns true only when the view was moved; an actor that is already fully
                // visible gives false.
                return true;
            }
        }
        return false;
    }

    private void init()
    {
        GraphLayout layout = _ui.newLayout();
        // init passes true to doLayout and rebuildLayout passes false.
        layout.doLayout(_graph, this, true);
        _infoMap = layout.getInfoMap();
        _objects.clear();
        _objects.addAll(_infoMap.values());
        // Unlike rebuildLayout, init replaces the extent instead of growing it.
        _maxx = layout.getPreferredSize().width;
        _maxy = layout.getPreferredSize().height;
        setSizes();
    }

    final void setSizes()
    {
        // The preferred size is the extent times the zoom, rounded up: an extent of 301 at zoom
        // 1.5 gives 451.5, which becomes 452.
        setPreferredSize(scaleDimension(new Dimension(_maxx, _maxy)));
        setMaximumSize(getPreferredSize());
        setSize(getPreferredSize());
    }

    public ActorInfo removeActor(Object o)
    {
        // The node leaves the graph first, then the map and paint list; any current selection is
        // cancelled, even one on a different actor.
        _graph.removeNode(o);
        ActorInfo info = (ActorInfo) _infoMap.remove(o);
        if (info != null)
            _objects.remove(info);
        cancelSelection();
        return info;
    }

    public ActorInfo[] getActorInfos()
    {
        return (ActorInfo[]) _objects.toArray(new ActorInfo[_objects.size()]);
    }

    public ActorInfo getInfo(Object o)
    {
        // A node with no info, such as one added to the graph after the layout ran, triggers a
        // full relayout; the result is still null if the node is not in the graph.
        ActorInfo info = (ActorInfo) _infoMap.get(o);
        if (info == null)
        {
            rebuildLayout();
            info = (ActorInfo) _infoMap.get(o);
        }
        return info;
    }

    public void rebuildLayout()
    {
        GraphLayout layout = _ui.newLayout();
        layout.doLayout(_graph, this, false);
        _infoMap = layout.getInfoMap();
        _objects.clear();
        _objects.addAll(_infoMap.values());
        // The extent only grows, so actors that were dragged beyond the new layout's size stay
        // reachable.
        _maxx = Math.max(_maxx, layout.getPreferredSize().width);
        _maxy = Math.max(_maxy, layout.getPreferredSize().height);
        setSizes();
        doRepaint();
    }

    public void paintComponent(Graphics gi)
    {
        super.paintComponent(gi);
        Graphics2D g = (Graphics2D) gi;
        AnchorSet anchors = new AnchorSet(3);
        AffineTransform tx = g.getTransform();
        // The zoom is applied to the graphics transform, so the UI draws in unscaled layout units.
        tx.scale(scale, scale);
        g.setTransform(tx);
        Composite previousComposite = null;
        Collection edges = _graph.getEdges();
        // Edges must be drawn first, otherwise they will be below the nodes.
        Collection selected = new HashSet();
        Iterator itr = edges.iterator();
        Edge edge;
        while (itr.hasNext())
        {
            // Selected edges are held back and drawn after the actors, so they appear on top.
            edge = (Edge) itr.next();
            if ((edge instanceof Selectable) && ((Selectable) edge).isSelected())
                selected.add(edge);
            else
                _ui.drawEdge(edge, this.getInfo(edge.getFrom()), this.getInfo(edge.getTo()), anchors, selection, g);
        }
        // Make sure every node has layout info
        if (_infoMap.size() != _graph.getNodes().size())
        {
            // A size mismatch between the map and the graph's nodes makes getInfo run for every
            // node, which rebuilds the layout at the first node it cannot find.
            Iterator i = _graph.getNodes().iterator();
            while (i.hasNext())
                getInfo(i.next());
        }
        // Nodes are drawn next, so they will show on top of edges
        Iterator i = _objects.iterator();
        ActorInfo info;
        while (i.hasNext())
        {
            info = (ActorInfo) i.next();
            // Only the actor being dragged is painted translucent; the previous composite is
            // restored right after it, so the other actors paint opaque.
            if ((dragging) && (selection != null) && (selection.getSelection() == info))
            {
                previousComposite = g.getComposite();
                g.setComposite(TRANSPARENCY);
            }
            _ui.drawActor(info, this, anchors, selection, g);
            if (previousComposite != null)
            {
                g.setComposite(previousComposite);
                previousComposite = null;
            }
        }
        // Now selected edges... if any ;)
        Iterator itr1 = selected.iterator();
        while (itr1.hasNext())
        {
            edge = (Edge) itr1.next();
            _ui.drawEdge(edge, this.getInfo(edge.getFrom()), this.getInfo(edge.getTo()), anchors, selection, g);
        }
        // The pending line needs drawing mode, a cursor inside the component and a selection to
        // start from.
        if ((drawing != null) && (cursor != null) && (selection != null))
            _ui.drawing(drawing, selection, anchors, cursor, g);
    }

    private void installActions()
    {
        // Space resets the zoom to 1.0, and the minus and equals keys step it down or up by 0.1;
        // the bindings use the panel's default focused input map.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "reset");
        getActionMap().put("reset", new AbstractAction()
        {
            public void actionPerformed(ActionEvent evt)
            {
                scale = 1.0;
                setSizes();
                doRepaint();
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "zoomOut");
        getActionMap().put("zoomOut", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                scaleViewport(-0.1);
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "zoomIn");
        getActionMap().put("zoomIn", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                scaleViewport(0.1);
            }
        });
    }

    final void scaleViewport(double x)
    {
        // The zoom keys change the scale by 0.1 each press.
        double factor = x;
        // At a zoom of 3.0 a zoom-in step would give 3.1, so the step is ignored and nothing is
        // resized.
        if (((scale + factor) < 0.1) ||
            ((scale + factor) > 3.0))
            return;
        scale += factor;
        setSizes();
        doRepaint();
    }

    private int scale(double external)
    {
        // Converts component pixels to layout units by dividing by the zoom and truncating: at
        // zoom 2, pixel 101 becomes 50.
        return (int) (external / scale);
    }

    private int unscale(double internal)
    {
        // Converts layout units to component pixels by multiplying by the zoom.
        return (int) (internal * scale);
    }

    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
    {
        // One unit is a tenth of the visible extent and one block is two thirds: a visible height
        // of 300 gives 30 and 200.
        if (SwingConstants.VERTICAL == orientation)
            return visible.height / 10;
        return visible.width / 10;
    }

    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
    {
        if (SwingConstants.VERTICAL == orientation)
            return visible.height * 2 / 3;
        return visible.width * 2 / 3;
    }

    /**
     * Returning false keeps the panel at its own preferred size, so the scroll pane scrolls
     * instead of stretching it.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    final void doRepaint()
    {
        Component parent = this.getParent();
        // Revalidating the panel and invalidating its parent lets an enclosing scroll pane pick up
        // a changed preferred size.
        this.revalidate();
        if (parent != null)
            parent.invalidate();
        this.repaint();
    }

    public void addSelectionListener(GraphSelectionListener listener)
    {
        _listeners.add(listener);
    }

    public void removeSelectionListener(GraphSelectionListener listener)
    {
        _listeners.remove(listener);
    }

    public Drawing isDrawing()
    {
        return drawing;
    }

    public void startDrawing(Drawing draw)
    {
        // Without a selection there is no start actor, so the request is ignored.
        if (selection == null)
            return;
        drawing = draw;
    }

    public Drawing stopDrawing()
    {
        Drawing draw = drawing;
        drawing = null;
        cursor = null;
        // A repaint is needed only when a pending line may still be on screen.
        if (draw != null)
            repaint(10);
        return draw;
    }

    private Point getSelectionOffset(ActorInfo offsetInfo)
    {
        // Gives the point inside the actor where it was clicked, in layout units: at zoom 1, a
        // click at (110, 45) on an actor at (100, 40) gives (10, 5). It requires click to be set,
        // which handleSelection does before firing any event.
        Point offset = new Point(scale(click.getX()), scale(click.getY()));
        offset.translate(offsetInfo.x * -1, offsetInfo.y * -1);
        return (offset);
    }

    private void fireDrawingEvent(ActorInfo info)
    {
        if ((info != null) && (selection != null))
        {
            Point newOffset = getSelectionOffset(info);
            GraphDrawingEvent gde = new GraphDrawingEvent(this, selection, info, newOffset);
            Iterator i = new ArrayList(_listeners).iterator();
            while (i.hasNext())
                ((GraphSelectionListener) i.next()).drewSelection(gde);
        }
        // Drawing mode ends after a target actor is hit, whether or not listeners were notified.
        stopDrawing();
    }

    private void fireSelectionEvent(ActorInfo info, int type)
    {
        if (info == null)
            return;
        Point newOffset = getSelectionOffset(info);
        // The new selection replaces any earlier one, and listeners learn of it only through
        // nodeSelected, not through a cancel.
        selection = new GraphSelection(info, newOffset, type);
        GraphSelectionEvent gse = new GraphSelectionEvent(this, selection);
        Iterator i = new ArrayList(_listeners).iterator();
        while (i.hasNext())
            ((GraphSelectionListener) i.next()).nodeSelected(gse);
        repaint(10);
    }

    private void cancelSelection()
    {
        if (selection == null)
            return;
        selection = null;
        Iterator i = new ArrayList(_listeners).iterator();
        while (i.hasNext())
            ((GraphSelectionListener) i.next()).selectionCancelled();
        stopDrawing();
        repaint(10);
    }

    private ActorInfo handleSelection(MouseEvent me)
    {
        ActorInfo info = null;
        boolean found = false;
        // Searches from the topmost actor down and stops at the first hit, so overlapping actors
        // resolve to the one painted on top.
        for (int i = _objects.size() - 1; !found && (i >= 0); --i)
        {
            info = (ActorInfo) _objects.get(i);
            Dimension dim = _ui.getUnscaledSize(info);
            if (new Rectangle(info, dim)
                .contains(scale(me.getX()), scale(me.getY())))
                found = true;
        }
        if (found)
        {
            // The click is stored before any event fires, because the offset calculation reads it.
            click = new Point2D.Double((double) me.getX(), (double) me.getY());
            if ((drawing != null) && (selection != null))
                fireDrawingEvent(info);
            else
            {
                // Moving the hit actor to the end of the list makes it paint on top and hit-test
                // first from now on.
                _objects.remove(info);
                _objects.add(info);
                fireSelectionEvent(info, getSelectionType(me));
            }
        }
        else
            cancelSelection();
        // Returns the actor now selected, or null once the selection has been cancelled.
        return (selection == null) ? null : selection.getSelection();
    }

    private boolean handleMouse(MouseEvent me)
    {
        // Accepts only a single press or release with the first button held.
        return ((me.getClickCount() <= 1) &&
            ((me.getModifiers() & MouseEvent.BUTTON1_MASK) != 0));
    }

    private int getSelectionType(MouseEvent me)
    {
        // A popup trigger wins over a double click when a single event is both.
        if (me.isPopupTrigger())
            return GraphSelection.POPUP;
        else if (me.getClickCount() == 2)
            return GraphSelection.DOUBLE;
        return GraphSelection.SINGLE;
    }

    private Dimension scaleDimension(Dimension d)
    {
        Dimension ret = new Dimension(d);
        ret.width = (int) Math.ceil(((double) ret.width) * scale);
        ret.height = (int) Math.ceil(((double) ret.height) * scale);
        return ret;
    }

    private static class Click
        extends MouseAdapter
    {
        private final GraphComponent owner;

        private Click(GraphComponent owner)
        {
            this.owner = owner;
        }

        public void mousePressed(MouseEvent me)
        {
            // Focus is taken so the zoom key bindings, which work only when the panel has focus,
            // respond after a click.
            owner.requestFocus();
            // The popup trigger is checked on both press and release, because Swing platforms
            // differ on which event carries it.
            if (me.isPopupTrigger())
            {
                owner.handleSelection(me);
                if (owner._provider != null)
                    owner._provider.handleContextClick(me, me.getX(), me.getY(), owner.selection);
                return;
            }
            else if (!owner.handleMouse(me))
                return;
            owner.handleSelection(me);
            // Dragging starts only when the component is not frozen, so a frozen graph can still
            // be selected but not moved.
            owner.dragging = !owner._frozen;
        }

        public void mouseClicked(MouseEvent me)
        {
            // A double click with the first button selects the actor again, this time with the
            // DOUBLE selection type.
            if ((me.getClickCount() == 2) &&
                ((me.getModifiers() & MouseEvent.BUTTON1_MASK) != 0))
            {
                owner.handleSelection(me);
            }
        }

        public void mouseReleased(MouseEvent me)
        {
            if (me.isPopupTrigger())
            {
                owner.handleSelection(me);
                if (owner._provider != null)
                    owner._provider.handleContextClick(me, me.getX(), me.getY(), owner.selection);
                return;
            }
            else if (!owner.handleMouse(me))
                return;
            // Ends a drag and repaints so the dragged actor is drawn opaque again.
            owner.dragging = false;
            owner.repaint(10);
        }
    }

    private static class Motion
        extends MouseMotionAdapter
    {
        private final GraphComponent owner;

        private Motion(GraphComponent owner)
        {
            this.owner = owner;
        }

        public void mouseMoved(MouseEvent me)
        {
            // Pointer movement is tracked only while drawing, to place the pending line.
            if (owner.drawing == null)
                return;
            Point loc = me.getPoint();
            if (!owner.contains(loc))
                owner.cursor = null;
            else
                owner.cursor = new Point(owner.scale(me.getX()), owner.scale(me.getY()));
            if (owner.cursor != null)
                owner.repaint(10);
        }

        public void mouseDragged(MouseEvent me)
        {
            if (!owner.dragging || (owner.selection == null) ||
                !owner.handleMouse(me))
                return;
            // The movement from the original click, converted to layout coordinates.
            int mx = owner.scale(me.getX() - owner.click.getX());
            int my = owner.scale(me.getY() - owner.click.getY());
            // Position and distance are clamped at the origin: with loc.x = 20 and mx = -30 the
            // new x would be -10, so mx becomes -20 and the actor lands at x = 0.
            Point loc = owner.selection.getOrigLocation();
            if (me.getX() <= 0 ||
                loc.x + mx <= 0.0D)
                mx = loc.x * -1;
            if (me.getY() <= 0 ||
                loc.y + my <= 0.0D)
                my = loc.y * -1;
            ActorInfo info = owner.selection.getSelection();
            Dimension size = owner._ui.getUnscaledSize(info);
            // The actor's far edge; when it passes the extent, the extent grows to it and the
            // panel is resized: loc.x = 500, width 80 and mx = 40 give 620, so a _maxx of 600
            // becomes 620.
            double upperX = ((loc.x + size.width) + mx);
            double upperY = ((loc.y + size.height) + my);
            if (upperX > owner._maxx)
            {
                owner._maxx = (int) upperX;
                owner.setSizes();
            }
            if (upperY > owner._maxy)
            {
                owner._maxy = (int) upperY;
                owner.setSizes();
            }
            // The new position is the original location plus the total movement since the press,
            // not a per-event step.
            info.x = loc.x + mx;
            info.y = loc.y + my;
            owner.doRepaint();
        }
    }


    public static void main(String[] args)
        throws Exception
    {
        // Demo: a context click switches drawing mode on or off, the listener prints each event,
        // and NodeAdder adds nodes in the background until the dialog returns.
        final Graph graph = RandomGraph.random();
        final GraphComponent component = new GraphComponent(graph);
        component.setContextProvider(new ContextProvider()
        {
            public void handleContextClick(MouseEvent me, int x, int y, GraphSelection sel)
            {
                if (component.isDrawing() != null)
                    component.stopDrawing();
                else
                    component.startDrawing(new Drawing()
                    {});
            }
        });
        component.addSelectionListener(new GraphSelectionListener()
        {
            public void drewSelection(GraphDrawingEvent gde)
            {
                System.out.println("Select:" + gde.getFromNode() +
                    ":" + gde.getOffsetFrom() + " to:" + gde.getToNode() +
                    ":" + gde.getOffsetTo());
            }

            public void nodeSelected(GraphSelectionEvent gse)
            {
                System.out.println("Select:" + gse.getNode() +
                    ":" + gse.getOffset());
            }

            public void selectionCancelled()
            {
                System.out.println("None");
            }
        });
        JScrollPane scroll =
            new JScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll.setPreferredSize(new Dimension(200, 200));
        new NodeAdder(graph).start();
        IdeUtils.showInDialog(null, scroll, "Graph");
        System.exit(0);
    }
}
