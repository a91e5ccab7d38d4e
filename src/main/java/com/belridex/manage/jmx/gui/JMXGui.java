/*
 * Builds and runs a Swing management console over the MBean server given to setMBeanServer, which
 * must be called before run. run posts open to the event thread. open sorts every MBean name,
 * builds a browser tab and a dashboard tab, and starts a one-second timer that refreshes the
 * attribute table. Selecting an MBean calls showMBean, which builds that MBean's chart panels once
 * and caches them in _charts. The charts are fed by notification dispatchers kept in _dispatchers,
 * one per server and MBean. Closing the window stops the timer and removes every dispatcher from
 * its server.
 */
package com.belridex.manage.jmx.gui;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import serp.util.Localizer;

/**
 * The management console: a window listing the MBeans of the server with
 * the live attributes and the statistic charts of the one selected, and a
 * dashboard charting the statistics of every MBean. The attributes are read
 * again each second; the charts move with the statistics' notifications.
 */
public class JMXGui
    implements JMXInterface, Configurable
{
    private static final Localizer s_loc = Localizer.forPackage
        (JMXGui.class);

    private Configuration _conf = null;
    private MBeanServer _server = null;
    private final NotificationDispatchManager _dispatchers =
        new NotificationDispatchManager();
    /**
     * Maps each MBean name to its map of chart panels. A chart is therefore built, and its types
     * activated, only on the first selection, and it keeps its data when the selection moves away
     * and comes back.
     */
    private final Map _charts = new HashMap();
    private JFrame _frame = null;
    private JList _mbeans = null;
    private DefaultTableModel _attrs = null;
    private JPanel _chartPanel = null;
    private Timer _timer = null;

    public void setConfiguration(Configuration conf)
    {
        _conf = conf;
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
    }

    public void setMBeanServer(MBeanServer server)
    {
        _server = server;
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
        // A null name and a null query match every registered MBean. The sort compares the names'
        // string forms, so "a:type=X" comes before "b:type=Y".
        List names = new ArrayList(_server.queryNames(null, null));
        Collections.sort(names, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return o1.toString().compareTo(o2.toString());
            }
        });

        _mbeans = new JList(names.toArray());
        _mbeans.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _mbeans.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Only the final event of a selection change rebuilds the view; the intermediate
                // adjusting events are ignored.
                if (!e.getValueIsAdjusting())
                    showMBean();
            }
        });
        _attrs = new DefaultTableModel(new Object[]{ s_loc.get("attribute"),
            s_loc.get("value") }, 0);
        // Zero rows and one column: each added chart takes a new row, so the charts stack
        // vertically.
        _chartPanel = new JPanel(new GridLayout(0, 1));
        JSplitPane detail = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
            new JScrollPane(new JTable(_attrs)),
            new JScrollPane(_chartPanel));
        JSplitPane browser = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            new JScrollPane(_mbeans), detail);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(s_loc.get("mbeans-tab"), browser);
        tabs.addTab(s_loc.get("dashboard-tab"), new JScrollPane
            (dashboard(names)));

        _frame = new JFrame(s_loc.get("jmx-title"));
        // Disposing the frame, rather than hiding it, is what fires windowClosed, which in turn
        // runs close.
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        _frame.getContentPane().add(tabs, BorderLayout.CENTER);
        _frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                close();
            }
        });
        // A Swing timer fires on the event thread, so readAttributes can change the table model
        // directly; it runs again every 1000 ms.
        _timer = new Timer(1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                readAttributes();
            }
        });
        _timer.start();
        _frame.pack();
        _frame.setVisible(true);
    }

    /**
     * The panel charting every statistic of the given MBeans.
     */
    private JComponent dashboard(List names)
    {
        DashboardChartPanelMetaData meta = new DashboardChartPanelMetaData();
        for (Iterator itr = names.iterator(); itr.hasNext();)
        {
            ObjectName name = (ObjectName) itr.next();
            MBeanNotificationInfo[] notifs;
            try
            {
                notifs = _server.getMBeanInfo(name).getNotifications();
            }
            catch (JMException jme)
            {
                continue;
            }
            // Only the first type of each notification info is charted on the dashboard. Infos
            // with no types are skipped, and an MBean whose info cannot be read is left out.
            for (int i = 0; i < notifs.length; i++)
                if (notifs[i].getNotifTypes().length > 0)
                    meta.add(name, notifs[i].getNotifTypes()[0]);
        }
        JPanel panel = new JPanel(new GridLayout(0, 1));
        Map charts = StatisticPanelFactory.createStatisticPanels(_server,
            meta, _dispatchers, _conf);
        for (Iterator itr = charts.values().iterator(); itr.hasNext();)
            panel.add((JComponent) itr.next());
        return panel;
    }

    /**
     * Show the attributes and charts of the selected MBean.
     */
    private void showMBean()
    {
        // The old panels are removed first. With no selection the panel stays empty, and
        // readAttributes clears the table.
        _chartPanel.removeAll();
        ObjectName name = (ObjectName) _mbeans.getSelectedValue();
        if (name != null)
        {
            Map charts = (Map) _charts.get(name);
            if (charts == null)
            {
                // Whatever map comes back is cached, including an empty one from a failure, so a
                // failing MBean is not tried again on a later selection.
                charts = createCharts(name);
                _charts.put(name, charts);
            }
            for (Iterator itr = charts.values().iterator(); itr.hasNext();)
                _chartPanel.add((JComponent) itr.next());
        }
        _chartPanel.revalidate();
        _chartPanel.repaint();
        readAttributes();
    }

    /**
     * The chart panels of the given MBean's statistics, fed from now on.
     */
    private Map createCharts(ObjectName name)
    {
        try
        {
            MBeanInfo info = _server.getMBeanInfo(name);
            MBeanNotificationInfo[] notifs = info.getNotifications();
            // An MBean without notifications gets no dispatcher, so no listener is registered on
            // it.
            if (notifs.length == 0)
                return Collections.EMPTY_MAP;
            NotificationDispatchListener dispatcher =
                _dispatchers.get(_server, name);
            Map charts = StatisticPanelFactory.createStatisticPanels(_server,
                _server.getObjectInstance(name), info, dispatcher, _conf);
            // Types are activated only after the panels exist; the dispatcher passes on no
            // notification of an inactive type, so nothing is delivered before this point.
            for (int i = 0; i < notifs.length; i++)
                dispatcher.activateNotificationTypes(notifs[i],
                    notifs[i].getNotifTypes());
            return charts;
        }
        catch (Exception e)
        {
            // Any failure, including a dispatcher that cannot register with the server, yields no
            // charts instead of an exception on the event thread.
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Read the attributes of the selected MBean into the table.
     */
    private void readAttributes()
    {
        // The table is rebuilt from scratch on each call; with no selection it stays empty.
        _attrs.setRowCount(0);
        ObjectName name = (ObjectName) _mbeans.getSelectedValue();
        if (name == null)
            return;
        MBeanAttributeInfo[] attrs;
        try
        {
            attrs = _server.getMBeanInfo(name).getAttributes();
        }
        catch (Exception e)
        {
            return;
        }
        for (int i = 0; i < attrs.length; i++)
        {
            // Unreadable attributes are left out of the table.
            if (!attrs[i].isReadable())
                continue;
            Object value;
            try
            {
                value = _server.getAttribute(name, attrs[i].getName());
            }
            catch (Exception e)
            {
                // A read that throws shows the exception's text as the value, so one failing
                // attribute does not hide the others.
                value = e.toString();
            }
            _attrs.addRow(new Object[]{ attrs[i].getName(), value });
        }
    }

    /**
     * Stop reading and listening; called when the window closes.
     */
    private void close()
    {
        // The timer is null if the window was never opened.
        if (_timer != null)
            _timer.stop();
        // Removes every dispatcher from its server, including those the dashboard uses.
        _dispatchers.close();
    }
}
