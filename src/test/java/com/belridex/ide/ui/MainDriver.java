package com.belridex.ide.ui;

import com.belridex.ide.Gui;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Runs the main method of the class named by the first argument and
 * accepts the first dialog it opens (that main then exits the JVM). Exits
 * with 2 if no dialog shows in time.
 */
public class MainDriver
{
    public static void main(final String[] args) throws Exception
    {
        // This thread runs beside the target main, which blocks on its dialog. A null title waits
        // for any dialog, which it then accepts.
        Thread accept = new Thread()
        {
            public void run()
            {
                try
                {
                    JDialog d = Gui.dialog(null);
                    final JOptionPane pane = Gui.find(d, JOptionPane.class);
                    Gui.onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    // A nonzero code fails the parent test, which requires an exit of 0.
                    System.exit(2);
                }
            }
        };
        // As a daemon, this thread never keeps the JVM alive on its own.
        accept.setDaemon(true);
        accept.start();
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null,
            (Object) new String[0]);
    }
}
