/*
 * Drives live Swing windows of example IDEs through the Gui helpers: startup title and size, a
 * status-line task, File > Exit vetoed by a shutdown listener, bounds stored at shutdown and
 * restored on the next run, the error dialog paging through nested exceptions, toolbar removal
 * keeping the frame size, and a file tracker that goes quiet once its manager shuts down. Ide.main
 * installs the manager that Ide.getManager returns, so each test reads it right after starting.
 * tearDown detaches that manager from its frame and disposes every window, so a closing frame does
 * not end the JVM between tests.
 */
package com.belridex.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belridex.conf.Configuration;
import com.belridex.ide.util.FileListener;
import com.belridex.ide.util.FileTracker;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.StatusTask;

import example.ExampleIde;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jdo.JDOException;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IDE's start, status line, shutdown veto, remembered bounds, toolbars,
 * error dialog and file tracker. Needs a display.
 */
public class IdeTest
{
    /**
     * Gives each test fresh directories to pass as -d and -s.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An IDE with a toolbar and no splash image.
     */
    public static class ToolbarIde extends Ide
    {
        public static void main(String[] args)
        {
            Ide.main(new ToolbarIde(), args);
        }

        public String getName()
        {
            return "Toolbar IDE";
        }

        public ImageIcon getSplashScreen()
        {
            return null;
        }

        protected Configuration newConfiguration()
        {
            return null;
        }

        /**
         * One toolbar holding a single do-nothing "Go" action, so the test has a JToolBar to find
         * and remove.
         */
        public void initialize(JComponent content, SplashScreen splash)
        {
            addToolbar("Tools", new Action[]{ new AbstractAction("Go")
            {
                public void actionPerformed(ActionEvent ae)
                {
                }
            } });
        }
    }

    @After
    public void tearDown() throws Exception
    {
        // a shut-down IDE exits the JVM when its frame closes: take the manager off first
        IdeManager m = Ide.getManager();
        // A test may start no IDE or build a manager without a frame, so both are checked before
        // detaching.
        if (m != null && m.getFrame() != null)
            m.getFrame().removeWindowListener(m);
        Gui.disposeAll();
    }

    @Test
    public void startVetoAndRestoreBounds() throws Exception
    {
        File dir = tmp.newFolder("start");
        File store = new File(tmp.getRoot(), "store");
        // The store sits outside the start folder, so the second run with the same arguments reads
        // what the first one wrote.
        String[] args = { "-d", dir.getPath(), "-s", store.getPath() };

        ExampleIde.main(args);
        final IdeManager m = Ide.getManager();
        final JFrame f = m.getFrame();
        assertEquals("Example IDE", f.getTitle());
        assertTrue(Gui.onEdt(f::isShowing));
        // With nothing stored yet, the frame opens at the IDE's default size.
        assertEquals(m.getIde().getDefaultFrameSize(), Gui.onEdt(f::getSize));

        // the status line shows a task until it is done
        StatusTask task = m.getIde().addTask("Loading");
        final JLabel status = Gui.find(m.getStatus().getComponent(), JLabel.class);
        // The label may change after addTask returns, so the test polls on the event thread
        // instead of asserting at once.
        Gui.waitFor(() -> "Loading".equals(status.getText()), "task shown");
        task.done();
        Gui.waitFor(() -> !"Loading".equals(status.getText()), "task gone");
        assertEquals("Ready", Gui.onEdt(status::getText));

        // File > Exit asks the listeners; a veto keeps the window open
        final boolean[] asked = { false };
        ShutdownListener veto = new ShutdownListener()
        {
            public boolean shutdownStarting()
            {
                asked[0] = true;
                // Returning false vetoes the shutdown, which the still-showing frame below
                // confirms.
                return false;
            }

            public void shutdownStarted()
            {
            }
        };
        m.addShutdownListener(veto);
        JMenu file = f.getJMenuBar().getMenu(0);
        assertEquals(IdeConstants.FILE, file.getText());
        // Exit is taken as the last item of the first menu.
        final JMenuItem exit = file.getItem(file.getItemCount() - 1);
        assertEquals("Exit", exit.getText());
        Gui.onEdt(() -> { exit.doClick(0); return null; });
        assertTrue(asked[0]);
        assertTrue(Gui.onEdt(f::isShowing));

        // moved, then shut down: the bounds are stored and the next run gets them back
        Gui.onEdt(() -> { f.setBounds(30, 40, 350, 250); return null; });
        // Without the veto the shutdown proceeds; detaching the manager from its frame keeps the
        // disposed frame from ending the JVM.
        m.removeShutdownListener(veto);
        f.removeWindowListener(m);
        assertTrue(Gui.onEdt(m::startShutdown));
        // A true result from startShutdown comes with the frame disposed, and the bounds set above
        // are stored.
        assertFalse(f.isDisplayable());

        ExampleIde.main(args);
        final JFrame f2 = Ide.getManager().getFrame();
        // The second run reads the stored bounds instead of using the default size.
        assertEquals(new Rectangle(30, 40, 350, 250), Gui.onEdt(f2::getBounds));
    }

    @Test
    public void errorDialogWalksNestedExceptions() throws Exception
    {
        // Built directly, so no IDE frame is shown and only the error dialog appears.
        final IdeManager m = new IdeManager(new ExampleIde());
        final JDOException e = new JDOException("outer", new Throwable[]{
            new IllegalStateException("first"), new IllegalArgumentException("second") });
        // raiseError blocks while its modal dialog is open, so it runs through later and the test
        // thread drives the dialog.
        FutureTask<Object> shown = Gui.later(() -> { m.raiseError("Broken", e); return null; });

        JDialog d = Gui.dialog("Broken");
        final JTextPane log = Gui.find(d, JTextPane.class);
        final AbstractButton back = Gui.button(d, IdeConstants.PREV);
        final AbstractButton next = Gui.button(d, IdeConstants.NEXT);
        assertTrue(Gui.onEdt(log::getText).contains("outer"));
        // The first page shows the outer exception, so Back is disabled there.
        assertFalse(Gui.onEdt(back::isEnabled));

        Gui.click(d, IdeConstants.NEXT);
        String text = Gui.onEdt(log::getText);
        assertTrue(text, text.contains("IllegalStateException: first"));
        // Each page shows one exception only; the text is passed as the failure message.
        assertFalse(text, text.contains("outer"));
        assertTrue(Gui.onEdt(back::isEnabled));

        Gui.click(d, IdeConstants.NEXT);
        assertTrue(Gui.onEdt(log::getText).contains("IllegalArgumentException: second"));
        // The second nested exception is the last page, so Next is disabled.
        assertFalse(Gui.onEdt(next::isEnabled));

        Gui.click(d, IdeConstants.PREV);
        assertTrue(Gui.onEdt(log::getText).contains("IllegalStateException: first"));

        final JOptionPane pane = Gui.find(d, JOptionPane.class);
        // Setting the pane's value closes the dialog, letting raiseError return within the bounded
        // wait of result.
        Gui.onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
        Gui.result(shown);
    }

    @Test
    public void toolbarIdeWithoutSplashKeepsItsBounds() throws Exception
    {
        File dir = tmp.newFolder("toolbar");
        ToolbarIde.main(new String[]{ "-d", dir.getPath(), "-s", dir.getPath() });
        final IdeManager m = Ide.getManager();
        final JFrame f = m.getFrame();
        assertTrue(Gui.onEdt(f::isShowing));
        assertEquals(m.getIde().getDefaultFrameSize(), Gui.onEdt(f::getSize));

        final JToolBar bar = Gui.find(f.getContentPane(), JToolBar.class);
        // The resize and the removal run in one event-thread task; the frame keeps 350 by 250, so
        // removing a toolbar does not resize it.
        Gui.onEdt(() -> { f.setSize(350, 250); m.getIde().removeToolbar(bar); return null; });
        assertEquals(new Dimension(350, 250), Gui.onEdt(f::getSize));
    }

    @Test
    public void fileTrackerStopsWithItsManager() throws Exception
    {
        File dir = tmp.newFolder("tracker");
        String[] args = { "-d", dir.getPath(), "-s", dir.getPath() };
        ExampleIde.main(args);
        // The first manager is kept for the tracker; the second start becomes the current manager
        // that tearDown handles.
        final IdeManager tracked = Ide.getManager();
        ExampleIde.main(args);

        final File file = tmp.newFile("tracked.txt");
        final AtomicInteger events = new AtomicInteger();
        FileListener listener = changed -> events.incrementAndGet();
        FileTracker tracker = new FileTracker(20, tracked);
        tracker.track(file, listener);
        // Moving the time back five seconds gives the file a changed timestamp without waiting on
        // the clock.
        assertTrue(file.setLastModified(file.lastModified() - 5000));
        Gui.waitFor(() -> events.get() > 0, "change reported");

        // Detached first so shutting this manager down does not end the JVM.
        tracked.getFrame().removeWindowListener(tracked);
        assertTrue(Gui.onEdt(tracked::startShutdown));
        int seen = events.get();
        assertTrue(file.setLastModified(file.lastModified() - 5000));
        // After the shutdown a further change goes unreported, so the tracker stopped with its
        // manager.
        Thread.sleep(200);
        assertEquals(seen, events.get());
    }
}
