/*
 * Builds JFreeChart time-series panels for an MBean's statistics from its notification metadata.
 * Each notification's description is parsed as an ObjectName, and only those in the "Statistic"
 * domain are charted. Notifications with the same OrdinateDescription share one chart and one
 * ChartPanel, and each adds its own series to it. A GraphingNotificationListener is registered per
 * series; it hands each batch of [time, value] samples to the Swing event thread, which appends
 * the samples and slides the time axis. The returned map links each ordinate description to its
 * ChartPanel.
 */
package com.belridex.manage.jmx.gui;

import com.belridex.conf.Configuration;
import com.belridex.log.Log;

import java.awt.Dimension;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.TimeSeriesCollection;

import serp.util.Localizer;

/** 
 * Generates statistic-related panels for the managed object 
 * based on the notifications that the MBean emits. 
 */ 
public class StatisticPanelFactory  { 
     
    /**
     * Supplies the "addOrUpdate-error" message that handleSample logs when a sample cannot be
     * added.
     */
    private static Localizer s_loc = Localizer.forPackage(StatisticPanelFactory.class); 
     

    /**
     * Charts every notification the MBean declares, with no series-name prefix and one dispatcher
     * for all of them; notification types are not activated here.
     */
    public static HashMap createStatisticPanels(MBeanServer server, 
                                                ObjectInstance oi, 
                                                MBeanInfo mbInfo, 
                                                NotificationDispatchListener dispatcher, 
                                                Configuration conf) { 
        // Both maps live for the whole loop, so a later notification with an ordinate description
        // already seen adds a series to the existing chart instead of making a new panel.
        HashMap charts = new HashMap(); 
        HashMap chartPanels = new HashMap(); 
         
        MBeanNotificationInfo[] notifs = mbInfo.getNotifications(); 
             
        for (int i = 0; i < notifs.length; i++) {         
            statPanelHelper(notifs[i], null, charts, chartPanels, 
                dispatcher, conf, false); 
        } 
         
        return chartPanels; 
    } 

    /**
     * Dashboard variant: the notifications may come from different MBeans, so each one gets the
     * dispatcher for its own MBean from the manager, and its notification types are activated.
     */
    public static HashMap createStatisticPanels(MBeanServer server, 
                                                DashboardChartPanelMetaData cpmd, 
                                                NotificationDispatchManager 
                                                dispatcherManager,
                                                Configuration conf) { 
        
        HashMap charts = new HashMap(); 
        HashMap chartPanels = new HashMap(); 
        
        DashboardNotificationInfo[] dashNotifs = cpmd.getNotificationInfo(server); 
        for (int i = 0; i < dashNotifs.length; i++) {
            MBeanNotificationInfo notif = 
                dashNotifs[i].getMBeanNotificationInfo(); 
            ObjectName mbeanObjName = 
                dashNotifs[i].getMBeanObjectName(); 
            
            NotificationDispatchListener dispatcher = 
                dispatcherManager.get(server, 
                                      dashNotifs[i].getMBeanObjectName());
            
            // The prefix keeps series from different MBeans apart; an MBean named "a:type=X" with
            // Description "Hits" gives the series name "a:type=X:Hits".
            statPanelHelper(notif, mbeanObjName.toString() + ":", charts, chartPanels, 
                            dispatcher, conf, true); 
        } 
        
        return chartPanels; 
    } 
     
    private static void statPanelHelper(MBeanNotificationInfo notif, 
                                        String namePrefix, 
                                        HashMap charts, 
                                        HashMap chartPanels, 
                                        NotificationDispatchListener 
                                        dispatcher, 
                                        Configuration conf, 
                                        boolean activateNotifications) { 
        String notifType = notif.getNotifTypes()[0];
        
        try {
            // The description must be a valid ObjectName string; a malformed one is caught below
            // and that notification is skipped silently.
            ObjectName name = new ObjectName(notif.getDescription()); 
            String ordDesc = name.getKeyProperty("OrdinateDescription"); 
            // A missing or non-numeric DrawStyle throws NumberFormatException, which the generic
            // catch prints before skipping this notification.
            int drawStyle   = new Integer(name.getKeyProperty("DrawStyle")); 
             
            if (name.getDomain().equals("Statistic")) { 
                 
                JFreeChart chart; 
                
                // The first notification for an ordinate description creates the chart and its
                // panel; later ones take the stored chart from the else branch.
                if (!charts.containsKey(ordDesc)) { 
                    TimeSeriesCollection dataset = new TimeSeriesCollection(); 
                    
                    // The arguments give no title, "Time" as the x-axis label and the ordinate
                    // description as the y-axis label, with a legend but no tooltips or URLs.
                    chart = 
                        ChartFactory.createTimeSeriesChart(null, "Time", ordDesc, 
                            dataset,
                            true, false, false); 
                    
                    // The domain axis is not auto-ranged because the listener moves it by hand to
                    // the last minute of data, while the value axis still fits the data.
                    chart.setAntiAlias(false); 
                    
                    ((XYPlot)chart.getPlot()).getDomainAxis().setAutoRange(false); 
                    ((XYPlot)chart.getPlot()).getRangeAxis().setAutoRange(true); 
                    
                    charts.put(ordDesc, chart); 
                     
                     
                    // With DrawStyle 1 the points are drawn as shapes only; any other style wraps
                    // the chart's default renderer instead.
                    if (drawStyle == 1) { 
                        ((XYPlot)chart.getPlot()).setRenderer
                            (new BelriDexXYItemRenderer 
                                (new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES))); 
                    } 
                    else { 
                        XYPlot plot = (XYPlot)chart.getPlot(); 
                        plot.setRenderer(new BelriDexXYItemRenderer(plot.getRenderer())); 
                    }  
                     
                    ChartPanel chartPanel = new ChartPanel(chart); 
                    chartPanel.setPreferredSize(new Dimension(500, 300)); 
                     
                    // Turns on mouse zooming without a filled zoom rectangle.
                    chartPanel.setMouseZoomable(true, false); 
                    
                    chartPanels.put(ordDesc, chartPanel); 
                } 
                else { 
                    chart = (JFreeChart)charts.get(ordDesc); 
                } 
                 
                // A null prefix counts as empty, so the series is named only by the Description
                // key property.
                String strName = (namePrefix != null) ? namePrefix : ""; 
                strName += name.getKeyProperty("Description");
                
                // The Millisecond class is loaded on first use and kept in millisecondClass for
                // later calls.
                BelriDexTimeSeries ts =
                    new BelriDexTimeSeries(strName,
                        millisecondClass == null
                        ? (millisecondClass = classForName("org.jfree.data.time.Millisecond"))
                        : millisecondClass);
                
                TimeSeriesCollection dataset = 
                    (TimeSeriesCollection)((XYPlot)chart.getPlot()).getDataset(); 
                // The series joins the chart's one dataset, so a chart holds one series for each
                // notification that shares its ordinate description.
                dataset.addSeries(ts); 
                
                GraphingNotificationListener graphingListener 
                    = new GraphingNotificationListener(ts, drawStyle, conf,
                                                       (XYPlot) chart.getPlot()); 
                // Without a dispatcher the series is still added to the chart, but no listener is
                // registered, so nothing is ever added to it.
                if (dispatcher != null) {
                    dispatcher.addListener(notif, graphingListener); 
                    if (activateNotifications) {
                        // All of the notification's types are activated, not just the first one
                        // read above.
                        dispatcher.activateNotificationTypes(notif, notif.getNotifTypes());
                    }
                }
            } 
        } 
        catch (MalformedObjectNameException e) { 
             
        } 
        catch (Exception e) { 
            // Any other failure, such as a bad DrawStyle, is printed, and only this notification
            // is skipped; charts built earlier stay in the maps.
            e.printStackTrace(); 
        } 
    }
    /* (non-Javadoc)
     * @see java.lang.Class#forName(java.lang.String)
     */
    static Class classForName(String x0) {
        // A missing class becomes NoClassDefFoundError, an unchecked Error, so callers need not
        // declare ClassNotFoundException.
        try {
            return Class.forName(x0);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    static Class millisecondClass;

    /**
     * One listener per series; it keeps the draw style for choosing the add method, the
     * configuration for logging and the plot for moving the axis.
     */
    private static class GraphingNotificationListener 
        implements NotificationListener {
         
        BelriDexTimeSeries _ts; 
        int _drawStyle; 
        Configuration _conf; 
        XYPlot _plot; 
         
        public GraphingNotificationListener(BelriDexTimeSeries ts, int drawStyle, 
                                            Configuration conf, XYPlot plot) { 
            _ts = ts; 
            _drawStyle = drawStyle; 
            _conf = conf; 
            _plot = plot; 
        } 

        public void handleNotification(Notification notification, Object handback) { 
            // The user data must be a List of Number arrays; a null or empty list is ignored, and
            // other batches are applied later on the Swing event thread through invokeLater.
            List l = (List) notification.getUserData(); 
            if ( l != null && l.size()!= 0) 
                SwingUtilities.invokeLater( new NotificationHandler( l )); 
            else 
                return; 
        }
    

        public class NotificationHandler implements Runnable {
            private List _samples;

            public NotificationHandler(List samples){
                _samples = samples;
            } 
        
            public void run () {
            
                if( _samples.size() == 0 )
                    return; 

                long time= 0L;
                Iterator iter = _samples.iterator();
            
                while( iter.hasNext()) {
                    // Each entry holds the time in milliseconds at index 0 and the value at index
                    // 1, which is cast to Double.
                    Number[] data = (Number[]) iter.next();
                    // The time is taken before the NaN check in handleSample, so a skipped NaN
                    // sample still moves the axis if it comes last.
                    time = data[0].longValue(); 
                    handleSample( time, (Double) data[1] );
                }
                // Called once after the whole batch is added, not once per sample.
                _ts.sendNotifications(); 
            
                DateAxis axis = (DateAxis) _plot.getDomainAxis(); 
                // Only the last sample's time is checked; if it is past the axis maximum, the axis
                // shows the minute ending there, so a time of 120000 gives the range 60000 to
                // 120000.
                if (time > axis.getMaximumDate().getTime() ) {
                    axis.setRange(new Date(time - 60000), new Date(time));
                }
            }
        
            /**
             * Draw style 2 adds with sample-and-hold, and every other style adds plainly; a sample
             * that throws IndexOutOfBounds or IllegalArgument is logged and dropped, and the rest
             * of the batch goes on.
             */
            private void handleSample(long time, Double value) { 
                 
                 
                // Do not add samples which have NaN values. 
                if (value.isNaN()) return;

                try { 
                    if (_drawStyle == 2) {
                        _ts.belriDexAddSampleHold(time, value); 
                    }
                    else {
                        _ts.belriDexAdd(time, value); 
                    }
                    
                } catch (IndexOutOfBoundsException ioobe) {
                    // Just log the exception and move on
                
                    Log l = _conf.getLog
                        ("com.belridex.Manage");
                    // Logs only when the error level is enabled for the "com.belridex.Manage" log.
                    if (l.isErrorEnabled()) {
                        l.error(s_loc.get("addOrUpdate-error"), ioobe); 
                    }
                
                } catch (IllegalArgumentException iae) {
                    // Just log the exception and move on
                
                
                    Log l = _conf.getLog
                        ("com.belridex.Manage");
                    if (l.isErrorEnabled()) {
                        l.error(s_loc.get("addOrUpdate-error"), iae);

                    }
                }

            } // end private void handleSample( long time, Double value ) 
        
        } // end class NotificationHandler
    
    } // end class GraphingNotificationListener


}
