package com.belridex.manage.jmx.gui;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

/**
 * A statistic on a dashboard: the notification info and the MBean that
 * sends it.
 */
public class DashboardNotificationInfo
{
    /**
     * An MBeanNotificationInfo does not name the MBean that sends it, so the sender is kept
     * alongside.
     */
    private final ObjectName _mbean;
    private final MBeanNotificationInfo _info;

    public DashboardNotificationInfo(ObjectName mbean,
        MBeanNotificationInfo info)
    {
        _mbean = mbean;
        _info = info;
    }

    public ObjectName getMBeanObjectName()
    {
        return _mbean;
    }

    public MBeanNotificationInfo getMBeanNotificationInfo()
    {
        return _info;
    }
}
