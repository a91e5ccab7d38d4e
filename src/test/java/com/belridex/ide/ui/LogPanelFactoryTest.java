/*
 * Tests LogPanelFactory's log viewer. Logs come from getLog, and once the factory's component is
 * in a visible frame and the logs write, each log has a tab titled with the last dotted part of
 * its name. Popup menus are opened by passing factory.mousePressed a synthetic event flagged as a
 * popup trigger, then taken as element 0 of MenuSelectionManager's selected path. A Verbosity
 * choice on one tab changes only that log. A popup away from the tabs clears the text and calls
 * reset on a provider that is also Resetable.
 */
package com.belridex.ide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belridex.ide.Gui;
import com.belridex.ide.util.Resetable;
import com.belridex.log.Log;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Test;

/**
 * The log viewer: one tab per log, a tab's verbosity menu filters what that
 * log shows, and the popup off the tabs clears all. Needs a display.
 */
public class LogPanelFactoryTest
{
    @After
    public void tearDown() throws Exception
    {
        Gui.disposeAll();
    }

    @Test
    public void tabPerLogAndVerbosityMenu() throws Exception
    {
        final LogPanelFactory factory = new LogPanelFactory(true);
        final Log one = factory.getLog("a.b.One");
        final Log two = factory.getLog("c.Two");
        Gui.onEdt(() -> {
            JFrame frame = new JFrame("logs");
            frame.getContentPane().add(factory.getComponent());
            frame.setSize(400, 300);
            frame.setVisible(true);
            // The logs write after the frame is shown. The two tabs come out in the order the logs
            // were created and written: One, then Two.
            one.info("hello one");
            two.info("hello two");
            return null;
        });

        final JTabbedPane tabs = Gui.find(factory.getComponent(), JTabbedPane.class);
        assertEquals(2, (int) Gui.onEdt(tabs::getTabCount));
        // "a.b.One" is shown as "One": only the part after the last dot becomes the tab title.
        assertEquals("One", Gui.onEdt(() -> tabs.getTitleAt(0)));
        assertEquals("Two", Gui.onEdt(() -> tabs.getTitleAt(1)));
        final JTextPane oneText = Gui.onEdt(() ->
            Gui.find((Container) tabs.getComponentAt(0), JTextPane.class));
        assertTrue(Gui.onEdt(oneText::getText).contains("hello one"));

        // popup trigger on One's tab, then Verbosity > Error
        Gui.waitFor(tabs::isShowing, "tabs shown");
        // The tab bounds can be read only once the tabs are showing, which is why the test waits
        // first.
        final Rectangle r = Gui.onEdt(() -> tabs.getBoundsAt(0));
        Gui.onEdt(() -> {
            // The final true marks the event as a popup trigger. (r.x + 3, r.y + 3) lies just
            // inside tab 0's bounds, so the menu that opens belongs to One's tab.
            factory.mousePressed(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, r.x + 3, r.y + 3, 1, true));
            return null;
        });
        // The popup is polled for rather than read at once, because the selected path may still be
        // empty straight after mousePressed.
        Gui.waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0,
            "popup shown");
        final JPopupMenu popup = (JPopupMenu) Gui.onEdt(() ->
            MenuSelectionManager.defaultManager().getSelectedPath()[0]);
        // Item 4 of the popup's first JMenu is taken as the Error level, and the assert below
        // confirms its label before it is clicked.
        final JMenuItem error = Gui.onEdt(() -> Gui.find(popup, JMenu.class).getItem(4));
        assertEquals("Error", error.getText());
        Gui.onEdt(() -> { error.doClick(0); return null; });

        // After Error is chosen for One, One's warn is dropped but its error still shows. Two
        // keeps warn enabled, so the level is set per log. Both the text and isWarnEnabled are
        // checked.
        Gui.onEdt(() -> {
            one.warn("one warn");
            one.error("one error");
            two.warn("two warn");
            return null;
        });
        String text = Gui.onEdt(oneText::getText);
        assertTrue(text, text.contains("one error"));
        assertFalse(text, text.contains("one warn"));
        assertFalse(one.isWarnEnabled());
        assertTrue(two.isWarnEnabled());
    }

    @Test
    public void verbosityBeforeFirstWrite() throws Exception
    {
        final LogPanelFactory factory = new LogPanelFactory(true);
        final Log beta = factory.getLog("Beta");
        // The verbosity is set before Beta has written anything or has a tab. Level 3 turns debug
        // off and keeps info on.
        Gui.onEdt(() -> { factory.setLogVerbosity("Beta", (short) 3); return null; });
        assertFalse(beta.isDebugEnabled());
        assertTrue(beta.isInfoEnabled());
    }

    /**
     * Provider answers NO_VERBOSITY for every log and records whether reset ran, so the test can
     * see that the clear action reaches a provider that is also Resetable.
     */
    private static class Provider
        implements LogPanelFactory.VerbosityProvider, Resetable
    {
        boolean reset;

        public short provideVerbosity(String log)
        {
            return LogPanelFactory.NO_VERBOSITY;
        }

        public void reset()
        {
            reset = true;
        }
    }

    @Test
    public void popupOffTheTabsClearsAll() throws Exception
    {
        final Provider provider = new Provider();
        final LogPanelFactory factory = new LogPanelFactory(true, provider);
        final Log one = factory.getLog("One");
        Gui.onEdt(() -> {
            JFrame frame = new JFrame("logs");
            frame.getContentPane().add(factory.getComponent());
            frame.setSize(400, 300);
            frame.setVisible(true);
            one.info("hello one");
            return null;
        });
        final JTabbedPane tabs = Gui.find(factory.getComponent(), JTabbedPane.class);
        Gui.waitFor(tabs::isShowing, "tabs shown");
        final Rectangle r = Gui.onEdt(() -> tabs.getBoundsAt(0));
        Gui.onEdt(() -> {
            // The x is 30 px right of tab 0's bounds. With a single log there is no tab there, so
            // the popup for the area off the tabs opens.
            factory.mousePressed(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, r.x + r.width + 30, r.y + 3, 1, true));
            return null;
        });
        Gui.waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0,
            "popup shown");
        final JPopupMenu popup = (JPopupMenu) Gui.onEdt(() ->
            MenuSelectionManager.defaultManager().getSelectedPath()[0]);
        // Component 0 of that popup is taken as the clear-all item.
        final JMenuItem clear = Gui.onEdt(() -> (JMenuItem) popup.getComponent(0));
        Gui.onEdt(() -> { clear.doClick(0); return null; });
        assertTrue(provider.reset);
        final JTextPane oneText = Gui.onEdt(() ->
            Gui.find((Container) tabs.getComponentAt(0), JTextPane.class));
        // The "hello one" written before the clear must be gone from One's text pane.
        assertFalse(Gui.onEdt(oneText::getText).contains("hello one"));
    }
}
