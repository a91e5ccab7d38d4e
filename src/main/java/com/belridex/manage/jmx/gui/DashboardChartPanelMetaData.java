package com.belridex.manage.jmx.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The statistics a dashboard shows: pairs of an MBean and a notification
 * type, possibly of several MBeans.
 */
public class DashboardChartPanelMetaData
{
    /**
     * Parallel to _types: entry i of each list forms one pair. Duplicate pairs are kept.
     */
    private final List _mbeans = new ArrayList();
    private final List _types = new ArrayList();

    /**
     * Show the statistic of the given notification type of the given MBean.
     */
    public void add(ObjectName mbean, String type)
    {
        _mbeans.add(mbean);
        _types.add(type);
    }

    /**
     * The notification infos of the statistics, as the given server
     * describes them; statistics whose MBean or type the server lacks are
     * left out.
     */
    public DashboardNotificationInfo[] getNotificationInfo(MBeanServer server)
    {
        List infos = new ArrayList();
        for (int i = 0; i < _mbeans.size(); i++)
        {
            ObjectName mbean = (ObjectName) _mbeans.get(i);
            MBeanNotificationInfo[] notifs;
            try
            {
                notifs = server.getMBeanInfo(mbean).getNotifications();
            }
            catch (JMException jme)
            {
                // An MBean the server cannot describe contributes nothing; the remaining pairs are
                // still read.
                continue;
            }
            for (int j = 0; j < notifs.length; j++)
            {
                // The first info that lists the type is used. The break keeps each pair to at most
                // one info.
                if (Arrays.asList(notifs[j].getNotifTypes()).contains
                    (_types.get(i)))
                {
                    infos.add(new DashboardNotificationInfo(mbean,
                        notifs[j]));
                    break;
                }
            }
        }
        // The infos come in the order the pairs were added, and there may be fewer infos than
        // pairs.
        return (DashboardNotificationInfo[]) infos.toArray
            (new DashboardNotificationInfo[infos.size()]);
    }
}
