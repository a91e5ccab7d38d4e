/*
 * Starts a factory with the gui management interface and drives the console window it opens. The
 * test waits for a showing frame with the localized title, then searches its component tree with
 * find(), doing Swing reads inside Gui.onEdt and polling with Gui.waitFor. The dashboard must have
 * two charts, one labelled MB, whose series gain samples while the time axis moves on. Selecting
 * the Runtime MBean in the list must show three attributes and two more charts, and the frame is
 * disposed in finally.
 */
package com.belridex.manage.jmx.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belridex.ide.Gui;
import com.belridex.manage.jmx.MBeansTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

import serp.util.Localizer;

/**
 * kodo.JMXInterface=gui opens the management console; its charts move with
 * the statistics' notifications.
 */
public class JMXGuiTest {

    /**
     * The console frame is recognised only by this title, so it must equal what JMXGui shows.
     */
    private static final String TITLE = Localizer.forPackage(JMXGui.class).
        get("jmx-title");

    /**
     * Depth-first: the component itself is tested, then each child of a container, so matches are
     * collected in tree order.
     */
    private static void find(Component comp, Class type, List found) {
        if (type.isInstance(comp))
            found.add(comp);
        if (comp instanceof Container) {
            Component[] comps = ((Container) comp).getComponents();
            for (int i = 0; i < comps.length; i++)
                find(comps[i], type, found);
        }
    }

    private static List find(Component comp, Class type) {
        List found = new ArrayList();
        find(comp, type, found);
        return found;
    }

    /**
     * The fewest samples in a series of the given charts.
     */
    private static int fewestSamples(List charts) {
        // Starting at Integer.MAX_VALUE lets the first series' count replace it; series of 4 and 2
        // items give 2.
        int fewest = Integer.MAX_VALUE;
        for (int i = 0; i < charts.size(); i++) {
            // Each chart must hold an XYPlot over a TimeSeriesCollection, or these casts throw.
            TimeSeriesCollection data = (TimeSeriesCollection) ((XYPlot)
                ((ChartPanel) charts.get(i)).getChart().getPlot()).getDataset();
            for (int j = 0; j < data.getSeriesCount(); j++)
                fewest = Math.min(fewest, data.getSeries(j).getItemCount());
        }
        return fewest;
    }

    /**
     * Only the first chart's time axis is read; its upper bound grows as later samples arrive.
     */
    private static double axisEnd(List charts) {
        return ((XYPlot) ((ChartPanel) charts.get(0)).getChart().getPlot()).
            getDomainAxis().getRange().getUpperBound();
    }

    private static List rangeLabels(List charts) {
        List labels = new ArrayList();
        for (int i = 0; i < charts.size(); i++)
            labels.add(((XYPlot) ((ChartPanel) charts.get(i)).getChart().
                getPlot()).getRangeAxis().getLabel());
        return labels;
    }

    @Test
    public void testConsole() throws Exception {
        Properties props = new Properties();
        props.setProperty("kodo.MBeanServerStrategy", "create");
        props.setProperty("kodo.MBeans", "runtime");
        props.setProperty("kodo.JMXInterface", "gui");
        MBeansTest.start("jmxgui", props);

        final JFrame[] frame = new JFrame[1];
        // The console opens by itself after start, so the frame is polled for among all frames
        // instead of being returned.
        Gui.waitFor(() -> {
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++)
                if (frames[i].isShowing() && TITLE.equals(frames[i].getTitle()))
                    frame[0] = (JFrame) frames[i];
            return frame[0] != null;
        }, "console");
        try {
            // the dashboard: one chart per ordinate (megabytes, threads)
            final List dashboard = Gui.onEdt(() -> find(frame[0],
                ChartPanel.class));
            // Two charts in the whole frame while no MBean is selected.
            assertTrue(dashboard.size() == 2);
            assertEquals("Management Console", TITLE);
            assertTrue(Gui.onEdt(() -> rangeLabels(dashboard)).contains("MB"));
            Gui.waitFor(() -> fewestSamples(dashboard) > 0, "samples");
            // Taken once samples exist; a later, larger upper bound shows that the axis follows
            // new samples.
            final double end = Gui.onEdt(() -> axisEnd(dashboard));
            Gui.waitFor(() -> axisEnd(dashboard) > end, "moving axis");

            // the Runtime MBean: its live attributes and its own charts
            final JList mbeans = (JList) Gui.onEdt(() -> find(frame[0],
                JList.class)).get(0);
            // Entries are matched by their string form, and the last one containing name=Runtime
            // is selected.
            Gui.onEdt(() -> {
                for (int i = 0; i < mbeans.getModel().getSize(); i++)
                    if (String.valueOf(mbeans.getModel().getElementAt(i)).
                        contains("name=Runtime"))
                        mbeans.setSelectedIndex(i);
                return null;
            });
            final JTable attrs = (JTable) Gui.onEdt(() -> find(frame[0],
                JTable.class)).get(0);
            // The table fills after the selection, so the test waits for the Runtime MBean's three
            // attribute rows.
            Gui.waitFor(() -> attrs.getRowCount() == 3, "attributes");
            Gui.waitFor(() -> {
                List charts = find(frame[0], ChartPanel.class);
                // Removing the dashboard's panels leaves only the charts added for the selected
                // MBean.
                charts.removeAll(dashboard);
                return charts.size() == 2 && fewestSamples(charts) > 0;
            }, "MBean charts");
        } finally {
            // Disposed through Gui.onEdt even when an assertion failed, so the window does not
            // outlive the test.
            Gui.onEdt(() -> {
                frame[0].dispose();
                return null;
            });
        }
    }
}
