/*
 * Checks GraphComponent. It paints a small graph into an offscreen image and sizes, scrolls and
 * zooms a random graph in a scroll pane. It also draws a pending edge through a UI whose drawing
 * callback records its point, drags an actor while zoomed, and runs the demo main in a child JVM.
 * The mouse and key helpers dispatch synthetic events on the event thread. DemoDriver waits on a
 * daemon thread for the demo's node 900 and then presses OK.
 */
package com.belridex.ide.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.ide.Gui;
import com.belridex.ide.IdeConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The graph viewer: painting, scrolling, zoom keys, the pending edge, drags
 * and the demo. Needs a display.
 */
public class GraphComponentTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception
    {
        Gui.disposeAll();
    }

    private static void paint(GraphComponent component)
    {
        // Painting into a 400x400 image needs no visible window. Callers only check that paint
        // completes.
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        component.paint(g);
        g.dispose();
    }

    private static void mouse(GraphComponent c, int id, int x, int y) throws Exception
    {
        Gui.onEdt(() -> {
            // Both the button-1 down mask and BUTTON1 are set, so handlers see a left-button
            // press, move or drag.
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private static void key(GraphComponent c, int code, char ch) throws Exception
    {
        Gui.onEdt(() -> {
            // KEY_PRESSED carries both the key code and its character.
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                0, code, ch));
            return null;
        });
    }

    @Test
    public void paintsNodeWithNegativeHashCode() throws Exception
    {
        Graph graph = new Graph();
        graph.addNode("Invoice");
        graph.addNode("Order");
        graph.addEdge(new Edge("Invoice", "Order", true));
        final GraphComponent component = new GraphComponent(graph);
        // The test passes if painting completes without throwing; no pixels are checked.
        Gui.onEdt(() -> { paint(component); return null; });
    }

    @Test
    public void scrollPaneScrollsAndKeysZoom() throws Exception
    {
        final GraphComponent component = new GraphComponent(RandomGraph.random());
        // The preferred size is read before any zoom. The assert below checks that inside the
        // 200x200 viewport the component keeps exactly this size and is not fitted to the view.
        final Dimension size = component.getPreferredSize();
        final JScrollPane scroll = new JScrollPane(component);
        Gui.onEdt(() -> {
            scroll.setPreferredSize(new Dimension(200, 200));
            JFrame frame = new JFrame("graph");
            frame.getContentPane().add(scroll);
            frame.pack();
            frame.setVisible(true);
            return null;
        });
        Gui.waitFor(component::isShowing, "graph shown");
        assertEquals(size, Gui.onEdt(component::getSize));
        // scrollTo for node 30 must return true and move the viewport away from (0, 0).
        assertTrue(Gui.onEdt(() -> component.scrollTo(Integer.valueOf(30))));
        assertNotEquals(new Point(0, 0), Gui.onEdt(scroll.getViewport()::getViewPosition));

        key(component, KeyEvent.VK_EQUALS, '=');
        // One '=' press makes the preferred width ceil(width * 1.1).
        assertEquals((int) Math.ceil(size.width * 1.1), Gui.onEdt(component::getPreferredSize).width);
    }

    @Test
    public void pendingEdgeAndDragWhenZoomed() throws Exception
    {
        Graph graph = new Graph();
        graph.addNode("a");
        graph.addNode("b");
        final Point[] cursor = { null };
        final GraphComponent component = new GraphComponent(graph, new DefaultGraphUI()
        {
            public void drawing(Drawing d, GraphSelection sel, AnchorSet anchors, Point at,
                Graphics g)
            {
                cursor[0] = at;
            }
        });
        Gui.onEdt(() -> {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel("Graph"), BorderLayout.NORTH);
            panel.add(component, BorderLayout.CENTER);
            JFrame frame = new JFrame("graph");
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
            return null;
        });
        Gui.waitFor(component::isShowing, "graph shown");
        for (int i = 0; i < 5; i++)
            key(component, KeyEvent.VK_EQUALS, '=');
        final double scale = component.scale;
        // The assert fixes the scale at 1.5 after five presses. Later screen points are layout
        // values times this scale.
        assertEquals(1.5, scale, 0.001);

        // the pending edge follows a cursor above the label's height
        final ActorInfo b = component.getInfo("b");
        // The screen point 2 px inside node b's scaled layout position.
        int x = (int) (b.x * scale) + 2;
        int y = (int) (b.y * scale) + 2;
        mouse(component, MouseEvent.MOUSE_PRESSED, x, y);
        // b is pressed first, then the pending edge starts.
        Gui.onEdt(() -> { component.startDrawing(new Drawing() {}); return null; });
        // Screen (4, 4) at scale 1.5 reaches drawing() as (2, 2): 4 / 1.5 = 2.67, truncated to 2.
        // The point the UI gets is in unscaled layout coordinates.
        mouse(component, MouseEvent.MOUSE_MOVED, 4, 4);
        Gui.onEdt(() -> { paint(component); return null; });
        assertEquals(new Point(2, 2), cursor[0]);
        Gui.onEdt(component::stopDrawing);

        // dragged left by more screen pixels than its layout x, the actor follows the mouse
        int orig = b.x;
        // dx is 80% of b's screen x, which at scale 1.5 is more than b's layout x. For b.x = 100:
        // the screen x is 150 and dx is 120.
        int dx = (int) (b.x * scale * 0.8);
        mouse(component, MouseEvent.MOUSE_DRAGGED, x - dx, y);
        // The drag moves b by dx / scale in layout units. For b.x = 100: 100 - (int) (120 / 1.5) =
        // 20.
        assertEquals(orig - (int) (dx / scale), (int) Gui.onEdt(() -> b.x));
        mouse(component, MouseEvent.MOUSE_RELEASED, x - dx, y);
    }

    /**
     * Runs the demo: waits for the node its adder thread adds, then
     * closes the dialog (and the demo exits).
     */
    public static class DemoDriver
    {
        public static void main(String[] args) throws Exception
        {
            // The thread is a daemon so it cannot keep the JVM alive. Any failure exits with 2, so
            // the parent sees a nonzero code instead of waiting for its timeout.
            Thread close = new Thread(() -> {
                try
                {
                    JDialog d = Gui.dialog("Graph");
                    GraphComponent c = Gui.onEdt(() -> Gui.find(d, GraphComponent.class));
                    Gui.waitFor(() -> c.getGraph().getNodes().contains(Integer.valueOf(900)),
                        "node added");
                    // This marker is what demoAddsNodes looks for in the child's output.
                    System.out.println("seen 900");
                    Gui.click(d, IdeConstants.OK);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    System.exit(2);
                }
            });
            close.setDaemon(true);
            close.start();
            // The demo runs on the main thread while the daemon thread watches it.
            GraphComponent.main(args);
        }
    }

    @Test
    public void demoAddsNodes() throws Exception
    {
        File out = tmp.newFile();
        // The demo runs in its own JVM with this JVM's java binary and class path, since it exits
        // when closed.
        Process p = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), DemoDriver.class.getName())
            .redirectErrorStream(true).redirectOutput(out).start();
        // After 30 seconds the child is killed and the test fails, so a demo that never closes
        // cannot hang the run.
        if (!p.waitFor(30, TimeUnit.SECONDS))
        {
            p.destroyForcibly();
            throw new AssertionError("timed out");
        }
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals(text, 0, p.exitValue());
        // Exit code 0 together with the marker shows that node 900 was seen before OK closed the
        // demo.
        assertTrue(text, text.contains("seen 900"));
    }
}
