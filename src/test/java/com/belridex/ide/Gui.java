package com.belridex.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test helpers that drive Swing windows from the test thread, every wait
 * bounded.
 */
public final class Gui
{
    /**
     * Upper bound in milliseconds for every wait in this class.
     */
    public static final long WAIT = 10000;

    private Gui()
    {
    }

    /**
     * Runs the call on the event thread and returns its result.
     */
    public static <T> T onEdt(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(call);
        // invokeAndWait throws if it is called on the event thread, so call this only from the
        // test thread. get rethrows a failure of the call, wrapped in ExecutionException.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Starts a blocking call (a modal dialog) on the event thread.
     */
    public static <T> FutureTask<T> later(Callable<T> call)
    {
        FutureTask<T> task = new FutureTask<T>(call);
        // invokeLater keeps the test thread free while a modal dialog blocks the event thread.
        // Collect the outcome with result().
        SwingUtilities.invokeLater(task);
        return task;
    }

    public static <T> T result(FutureTask<T> task) throws Exception
    {
        // Throws TimeoutException if the task has not finished after WAIT.
        return task.get(WAIT, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for a showing dialog with the given title (any title if null).
     */
    public static JDialog dialog(final String title) throws Exception
    {
        final long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end)
        {
            // The window list is read on the event thread.
            JDialog d = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()
                        && (title == null || title.equals(((JDialog) w).getTitle())))
                        return (JDialog) w;
                return null;
            });
            if (d != null)
                return d;
            // Polls every 50 ms until WAIT runs out.
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Waits until the condition, read on the event thread, holds.
     */
    public static void waitFor(Callable<Boolean> cond, String what) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT;
        while (!onEdt(cond))
        {
            // The condition is always evaluated once more before the timeout fails the wait.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out: " + what);
            Thread.sleep(50);
        }
    }

    /**
     * The first component of the type in the tree that passes the test.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
    {
        // Depth first: a matching container is returned before its children are searched.
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container)
            {
                T found = find((Container) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static <T extends Component> T find(Container root, Class<T> type)
    {
        return find(root, type, c -> true);
    }

    /**
     * The button with the given text.
     */
    public static AbstractButton button(Container root, String text)
    {
        AbstractButton b = find(root, AbstractButton.class, c -> text.equals(c.getText()));
        if (b == null)
            throw new AssertionError("no button " + text);
        return b;
    }

    /**
     * Clicks the button on the event thread.
     */
    public static void click(Container root, String text) throws Exception
    {
        // Both the lookup and the click run on the event thread. doClick(0) presses without a
        // delay.
        final AbstractButton b = onEdt(() -> button(root, text));
        onEdt(() -> { b.doClick(0); return null; });
    }

    /**
     * Disposes every window, ending any modal dialog left open.
     */
    public static void disposeAll() throws Exception
    {
        onEdt(() -> {
            // Disposes every window, whether or not it is showing.
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
    }
}
