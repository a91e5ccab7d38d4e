/*
 * Runs a Swing window over a KodoProfilingAgent, with a read-only table of per-method statistics
 * on top and the viewer of the selected method below. All window state is built and touched on the
 * event thread: run schedules open, a Swing timer calls refresh every second, and close stops the
 * timer and disposes of the frame. The snapshot held in _profiles lines up row for row with the
 * table, which is how showSelected maps a selected row back to its profile.
 */
package kodo.profile;

import com.belridex.profile.EventInfoPanel;
import com.belridex.profile.ProfilingAgent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import serp.util.Localizer;

/**
 * The profiling window: a table of the profiled methods with their calls
 * and times, read again from the agent each second, and the
 * {@link EventInfoPanel} of the method selected.
 */
public class ProfilingInterface
    implements com.belridex.profile.ProfilingInterface
{
    private static final Localizer s_loc = Localizer.forPackage
        (ProfilingInterface.class);

    private KodoProfilingAgent _agent = null;
    /**
     * Row i of the table shows _profiles[i]; refresh replaces both together.
     */
    private MethodProfile[] _profiles = new MethodProfile[0];
    private JFrame _frame = null;
    private DefaultTableModel _methods = null;
    private JTable _table = null;
    private JPanel _detail = null;
    private EventInfoPanel _viewer = null;
    /**
     * The name and profile object behind the current viewer, compared in showSelected to avoid
     * rebuilding it needlessly.
     */
    private String _shown = null;
    private MethodProfile _shownProfile = null;
    private Timer _timer = null;

    public void setProfilingAgent(ProfilingAgent agent)
    {
        _agent = (KodoProfilingAgent) agent;
    }

    public void init()
    {
    }

    /**
     * Open the window on the event thread.
     */
    public void run()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                open();
            }
        });
    }

    private void open()
    {
        _methods = new DefaultTableModel(new Object[]{ s_loc.get("method"),
            s_loc.get("category"), s_loc.get("calls"), s_loc.get("total"),
            s_loc.get("min"), s_loc.get("max") }, 0)
        {
            public boolean isCellEditable(int row, int col)
            {
                return false;
            }
        };
        _table = new JTable(_methods);
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _table.getSelectionModel().addListSelectionListener
            (new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Only the settled selection triggers showSelected, not each step of a drag.
                    if (!e.getValueIsAdjusting())
                        showSelected();
                }
            });
        _detail = new JPanel(new BorderLayout());
        _detail.setPreferredSize(new Dimension(600, 250));
        _frame = new JFrame(s_loc.get("profiling-title"));
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        _frame.getContentPane().add(new JSplitPane
            (JSplitPane.VERTICAL_SPLIT, new JScrollPane(_table), _detail),
            BorderLayout.CENTER);
        // A Swing timer fires on the event thread, so refresh can touch the table directly.
        _timer = new Timer(1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                refresh();
            }
        });
        _timer.start();
        // Fills the table at once instead of leaving it empty until the first tick.
        refresh();
        _frame.pack();
        _frame.setVisible(true);
    }

    /**
     * Read the agent's statistics into the table, keeping the selection.
     */
    private void refresh()
    {
        // Clearing the rows drops the selection, so its index is saved first; restoring it fires
        // showSelected again. If the list shrank, e.g. selected row 4 with only 2 profiles after a
        // reset, no row is reselected.
        int selected = _table.getSelectedRow();
        _profiles = _agent.getMethodProfiles();
        _methods.setRowCount(0);
        for (int i = 0; i < _profiles.length; i++)
            _methods.addRow(new Object[]{ _profiles[i].getName(),
                _profiles[i].getCategory(),
                new Integer(_profiles[i].getCallCount()),
                new Double(_profiles[i].getTotalTime()),
                new Double(_profiles[i].getMinTime()),
                new Double(_profiles[i].getMaxTime()) });
        if (selected != -1 && selected < _profiles.length)
            _table.setRowSelectionInterval(selected, selected);
        // The open viewer reloads its profile so its figures keep pace with the table.
        if (_viewer != null)
            _viewer.update();
    }

    /**
     * Show the viewer of the selected method.
     */
    private void showSelected()
    {
        int row = _table.getSelectedRow();
        if (row == -1 || row >= _profiles.length)
            return;
        // A reset makes new profile objects under the same names, so identity is checked as well
        // as the name; otherwise the viewer would keep showing the discarded profile.
        if (_profiles[row] != _shownProfile
            || !_profiles[row].getName().equals(_shown))
        {
            _shown = _profiles[row].getName();
            _shownProfile = _profiles[row];
            _detail.removeAll();
            _viewer = _profiles[row].getViewer();
            _detail.add(_viewer, BorderLayout.CENTER);
            // The panel is already on screen, so it must be laid out and painted again after its
            // child changes.
            _detail.revalidate();
            _detail.repaint();
        }
    }

    /**
     * Close the window.
     */
    public void close()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The null checks cover close when no window was ever opened.
                if (_timer != null)
                    _timer.stop();
                if (_frame != null)
                    _frame.dispose();
            }
        });
    }
}
