/*
 * Checks MultiPaneComponent, a wizard dialog over panes. The three SimplePanes are passed in the
 * order p3, p1, p2 with a comparator on their components' names, and shown through Gui.later. The
 * test steps with Next and Back and checks the current pane, the enabled state of Back, Next and
 * Finish, and the dialog title at each step. It then finishes, shows the same wizard again, and
 * closes it by its close box to check that the result is CANCEL.
 */
package com.belridex.ide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belridex.ide.Gui;
import com.belridex.ide.IdeConstants;

import java.awt.event.WindowEvent;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

/**
 * The wizard dialog: Back, Next and Finish through its panes. Needs a
 * display.
 */
public class MultiPaneComponentTest
{
    @After
    public void tearDown() throws Exception
    {
        Gui.disposeAll();
    }

    /**
     * Builds a pane with the title as its HTML body and as its title. The leading digit of each
     * title makes string order the step order.
     */
    private static MultiPane.SimplePane pane(String title)
    {
        MultiPane.SimplePane pane = new MultiPane.SimplePane("<p>" + title + "</p>");
        pane.setTitle(title);
        return pane;
    }

    @Test
    public void stepsThroughPanes() throws Exception
    {
        final MultiPane p1 = pane("1 intro");
        final MultiPane p2 = pane("2 options");
        final MultiPane p3 = pane("3 done");
        // Raw Comparator that casts both arguments and compares component names. "1 intro" < "2
        // options" < "3 done" puts the panes in order p1, p2, p3 whatever order the array gives.
        Comparator byTitle = (a, b) -> ((MultiPane) a).getComponent().getName()
            .compareTo(((MultiPane) b).getComponent().getName());
        final MultiPaneComponent wizard = new MultiPaneComponent(byTitle,
            new MultiPane[]{ p3, p1, p2 });
        FutureTask<Map> done = Gui.later(() -> wizard.show(null, "Wizard"));

        // The dialog is found by the first pane's title, and later its title is "3 done", so the
        // dialog title follows the current pane.
        JDialog d = Gui.dialog("1 intro");
        final AbstractButton back = Gui.button(d, IdeConstants.PREV);
        final AbstractButton next = Gui.button(d, IdeConstants.NEXT);
        final AbstractButton finish = Gui.button(d, IdeConstants.FINISH);
        assertEquals(p1, Gui.onEdt(wizard::getCurrent));
        // On the first pane only Next is enabled. On the last pane Next is off and Finish is on.
        assertFalse(Gui.onEdt(back::isEnabled));
        assertTrue(Gui.onEdt(next::isEnabled));
        assertFalse(Gui.onEdt(finish::isEnabled));

        Gui.click(d, IdeConstants.NEXT);
        // The pane change is polled for, not asserted at once after the click.
        Gui.waitFor(() -> wizard.getCurrent() == p2, "second pane");
        assertTrue(Gui.onEdt(back::isEnabled));
        Gui.click(d, IdeConstants.NEXT);
        Gui.waitFor(() -> wizard.getCurrent() == p3, "last pane");
        assertFalse(Gui.onEdt(next::isEnabled));
        assertTrue(Gui.onEdt(finish::isEnabled));
        assertEquals("3 done", Gui.onEdt(d::getTitle));

        // Going back from the last pane turns Finish off again.
        Gui.click(d, IdeConstants.PREV);
        Gui.waitFor(() -> wizard.getCurrent() == p2, "back to second pane");
        assertFalse(Gui.onEdt(finish::isEnabled));
        Gui.click(d, IdeConstants.NEXT);
        Gui.waitFor(() -> wizard.getCurrent() == p3, "last pane again");
        Gui.click(d, IdeConstants.FINISH);
        // Finish yields a Map that is not the CANCEL object.
        assertNotSame(MultiPaneComponent.CANCEL, Gui.result(done));

        // shown again and closed by its close box: CANCEL, not the last result
        FutureTask<Map> closed = Gui.later(() -> wizard.show(null, "Wizard"));
        final JDialog d2 = Gui.dialog("1 intro");
        Gui.onEdt(() -> {
            // Sending WINDOW_CLOSING straight to the dialog stands for the user pressing the close
            // box.
            d2.dispatchEvent(new WindowEvent(d2, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // assertSame: the result must be the CANCEL object itself, not the Map that the previous
        // Finish returned.
        assertSame(MultiPaneComponent.CANCEL, Gui.result(closed));
    }
}
