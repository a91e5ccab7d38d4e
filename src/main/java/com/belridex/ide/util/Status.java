/*
 * Runs as a low-priority daemon thread that polls a list of outstanding tasks and shows the oldest
 * task's message in a status label, in the active color. When the last task is removed, it
 * restores an empty message in the label's original color. Callers add tasks through addTask from
 * any thread and embed getComponent in their UI. The poll loop shares the list with them under the
 * list's own lock and pushes label changes onto the Swing event thread. halt ends the loop.
 */
package com.belridex.ide.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import serp.util.Localizer;

/**
 * Thread used to update application status.
 */
public class Status
    extends Thread
{
    private final static Localizer _loc = Localizer.forPackage(Status.class);

    /**
     * ACTIVE is the poll period in milliseconds, so a label change appears up to half a second
     * after the list changes.
     */
    private final static long ACTIVE = 500;
    private final static long PASSIVE = 500;
    private final static String EMPTY = _loc.get("status-empty");

    /**
     * Set by run and cleared by halt; the loop keeps polling only while it is true.
     */
    private boolean _run = false;
    private JPanel _statusPane;
    private JLabel _status;
    /**
     * The passive color is not configured; the constructor captures it from the label's default
     * foreground.
     */
    private Color _active = IdeUtils.getColor(_loc, "status-active");
    private Color _passive;
    /**
     * Guarded by its own monitor, because addTask and removeStatusTask run on caller threads while
     * run reads the list on this thread.
     */
    private List _tasks = new ArrayList ();
    /**
     * Task count at the previous poll. It lets the loop show the empty message once on the
     * transition to no tasks, not on every idle poll.
     */
    private int _last = 0;
    /**
     * Task whose message is currently shown. The label changes only when the head of the list is a
     * different object.
     */
    private StatusTask _task = null;

    public Status ()
    {
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        _statusPane = new JPanel();
        _statusPane.setLayout(new GridBagLayout());

        _status = new JLabel(EMPTY);
        _status.setBorder(BorderFactory.createBevelBorder(
            BevelBorder.LOWERED));
        _statusPane.add(_status, gbc);

        _passive = _status.getForeground();
    }

    public JComponent getComponent()
    {
        return _statusPane;
    }

    /**
     * Tasks are shown in the order they were added. A new task stays hidden until every task ahead
     * of it has been removed.
     */
    public StatusTask addTask(String msg)
    {
        StatusTask t = new StatusTask(this, msg);

        synchronized (_tasks)
        {
            _tasks.add(t);
        }

        return t;
    }

    synchronized void removeStatusTask(StatusTask t)
    {
        synchronized (_tasks)
        {
            _tasks.remove(t);
        }
    }

    /**
     * Clearing the flag stops the loop at its next check, and the interrupt wakes a sleeping poll,
     * which then returns at once.
     */
    public void halt()
    {
        _run = false;
        interrupt();
    }

    public void run()
    {
        // Rejects a second call to run while the flag is still set from a running loop.
        if (_run)
            throw new IllegalStateException();

        _run = true;
        while (_run)
        {
            try
            {
                sleep(ACTIVE);
            }
            catch (InterruptedException ie)
            {
                return;
            }

            boolean update = false;
            boolean active = false;
            String toChange = null;

            // Example: with [A, B] and no task shown yet, A is displayed as active. Later polls
            // with A still at the head change nothing. Once A is removed, B is shown. When the
            // list empties with _last at 1, the empty message is shown and _last becomes 0, so
            // later empty polls skip the update.
            synchronized (_tasks)
            {
                int tasks = _tasks.size();
                if (tasks > 0)
                {
                    StatusTask task = (StatusTask) _tasks.get(0);
                    if (_task != task)
                    {
                        active = true;
                        update = true;
                        toChange = task.getMsg();
                        _task = task;
                    }
                    _last = tasks;
                }
                else if (tasks == 0 && _last != 0)
                {
                    update = true;
                    toChange = EMPTY;
                    _last = 0;
                }
            }

            // The label is changed on the event thread through invokeAndWait. Any failure there,
            // including an interrupt while waiting, ends the loop.
            if (update)
            {
                try
                {
                    final String label = toChange;
                    final boolean isActive = active;
                    SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                update(label, isActive);
                            }
                        });
                }
                catch (Exception ie)
                {
                    break;
                }
            }
        }
    }

    /**
     * Here a true flag selects the active color and false the passive one.
     */
    private void update(String msg, boolean wait)
    {
        if (wait)
            _status.setForeground(_active);
        else
            _status.setForeground(_passive);

        _status.setText(msg);
        _status.repaint();
    }
    
}
