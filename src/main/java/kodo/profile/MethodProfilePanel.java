/*
 * Displays one method's statistics in a Swing panel: a summary label above a table of its recent
 * calls, rebuilt from the profile whenever setInfo or update is called.
 */
package kodo.profile;

import com.belridex.profile.EventInfo;
import com.belridex.profile.EventInfoPanel;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import serp.util.Localizer;

/**
 * Shows a {@link MethodProfile}: its statistics and its latest calls.
 */
public class MethodProfilePanel
    extends EventInfoPanel
{
    private static final long serialVersionUID = 1L;

    private static final Localizer s_loc = Localizer.forPackage
        (MethodProfilePanel.class);

    private MethodProfile _info = null;
    private final JLabel _summary = new JLabel();
    /**
     * Two columns, parameter text and milliseconds, in the same order as the pairs in the
     * profile's recent calls.
     */
    private final DefaultTableModel _calls = new DefaultTableModel
        (new Object[]{ s_loc.get("parameters"), s_loc.get("millis") }, 0);

    public MethodProfilePanel()
    {
        setLayout(new BorderLayout());
        add(_summary, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(_calls)), BorderLayout.CENTER);
    }

    public void setInfo(EventInfo info)
    {
        _info = (MethodProfile) info;
        update();
    }

    public void update()
    {
        if (_info == null)
            return;
        _summary.setText(_info.getName() + ": " + _info.getDescription());
        // Rows are cleared first so each update shows only the current recent calls, at most 20,
        // oldest first.
        _calls.setRowCount(0);
        for (Iterator itr = _info.getRecentCalls().iterator(); itr.hasNext();)
            _calls.addRow((Object[]) itr.next());
    }
}
