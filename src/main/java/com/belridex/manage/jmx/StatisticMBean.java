package com.belridex.manage.jmx;

import com.belridex.manage.BoundedStatistic;

import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * An MBean publishing {@link BoundedStatistic}s: each is a read-only
 * <code>Double</code> attribute of its name and a notification type
 * {@link #NOTIFICATION_PREFIX} + name. While registered, the MBean sends
 * each statistic's new samples once a second as a notification whose user
 * data is the sample list; the notification info describes the statistic
 * as an object name <code>Statistic:Description=...,
 * OrdinateDescription=...,DrawStyle=n</code>.
 */
public class StatisticMBean
    extends NotificationBroadcasterSupport
    implements DynamicMBean, MBeanRegistration
{
    /**
     * The start of the notification type of every statistic.
     */
    public static final String NOTIFICATION_PREFIX = "Statistic.";

    /**
     * Milliseconds between two sends of the samples.
     */
    public static final long PERIOD = 1000;

    /**
     * One daemon timer for all instances, created lazily under the class lock. Being a daemon, it
     * never keeps the JVM alive, and it is never cancelled.
     */
    private static Timer s_timer = null;

    private final String _description;
    private final BoundedStatistic[] _stats;
    private ObjectName _name = null;
    private TimerTask _task = null;
    /**
     * Per-MBean notification sequence number. It is only advanced by send, which runs on the timer
     * thread.
     */
    private long _seq = 0;

    /**
     * @param stats the {@link BoundedStatistic}s to publish
     */
    public StatisticMBean(String description, Collection stats)
    {
        _description = description;
        // Every element must be a BoundedStatistic, or toArray throws ArrayStoreException.
        _stats = (BoundedStatistic[]) stats.toArray
            (new BoundedStatistic[stats.size()]);
    }

    /**
     * Bring the statistics up to date; called before each read and each
     * send. Does nothing by default.
     */
    protected void update()
    {
    }

    /**
     * The object name text describing the given statistic.
     */
    private static String describe(BoundedStatistic stat)
    {
        return "Statistic:Description=" + safe(stat.getDescription())
            + ",OrdinateDescription=" + safe(stat.getOrdinateDescription())
            + ",DrawStyle=" + stat.getDrawStyle();
    }

    /**
     * The given text with the characters an object name value may not hold
     * unquoted replaced by blanks.
     */
    private static String safe(String str)
    {
        // An object name value may not be empty, so null and "" become "-".
        if (str == null || str.length() == 0)
            return "-";
        StringBuffer buf = new StringBuffer(str);
        // Each comma, equals sign, colon, double quote, asterisk, question mark and newline
        // becomes a blank, so the length is unchanged, e.g. "a,b=c" becomes "a b c".
        for (int i = 0; i < buf.length(); i++)
            if (",=:\"*?\n".indexOf(buf.charAt(i)) != -1)
                buf.setCharAt(i, ' ');
        return buf.toString();
    }

    public Object getAttribute(String attribute)
        throws AttributeNotFoundException
    {
        // Runs before the lookup, so even an unknown attribute causes an update.
        update();
        for (int i = 0; i < _stats.length; i++)
            if (_stats[i].getName().equals(attribute))
                return new Double(_stats[i].getValue());
        throw new AttributeNotFoundException(attribute);
    }

    /**
     * The attributes are read-only.
     */
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException
    {
        // Every write fails as not found, matching the read-only attribute info. setAttributes
        // correspondingly reports nothing set.
        throw new AttributeNotFoundException(attribute.getName());
    }

    public AttributeList getAttributes(String[] attributes)
    {
        return MBeanHelper.getAttributes(this, attributes);
    }

    public AttributeList setAttributes(AttributeList attributes)
    {
        return new AttributeList();
    }

    /**
     * There are no operations.
     */
    public Object invoke(String actionName, Object[] params,
        String[] signature)
        throws ReflectionException
    {
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    public MBeanInfo getMBeanInfo()
    {
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[_stats.length];
        for (int i = 0; i < _stats.length; i++)
            attrs[i] = new MBeanAttributeInfo(_stats[i].getName(),
                Double.class.getName(), _stats[i].getDescription(), true,
                false, false);
        return new MBeanInfo(getClass().getName(), _description, attrs,
            new MBeanConstructorInfo[0], new MBeanOperationInfo[0],
            getNotificationInfo());
    }

    public MBeanNotificationInfo[] getNotificationInfo()
    {
        MBeanNotificationInfo[] infos =
            new MBeanNotificationInfo[_stats.length];
        for (int i = 0; i < _stats.length; i++)
            infos[i] = new MBeanNotificationInfo(new String[]{
                NOTIFICATION_PREFIX + _stats[i].getName() },
                Notification.class.getName(), describe(_stats[i]));
        return infos;
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name)
    {
        // Keeps the name as the notification source and leaves it unchanged for the server.
        _name = name;
        return name;
    }

    /**
     * Start sending the samples.
     */
    public void postRegister(Boolean registrationDone)
    {
        // A failed registration schedules nothing.
        if (!registrationDone.booleanValue())
            return;
        // s_timer is static and shared, so creation and scheduling lock on the class.
        synchronized (StatisticMBean.class)
        {
            if (s_timer == null)
                s_timer = new Timer("statistics", true);
            _task = new TimerTask()
            {
                public void run()
                {
                    // a failure must not end the timer thread shared by
                    // all statistics
                    try
                    {
                        send();
                    }
                    catch (RuntimeException re)
                    {
                    }
                }
            };
            // First send one PERIOD after registration, then fixed-delay repeats, so a slow send
            // pushes back later ones.
            s_timer.schedule(_task, PERIOD, PERIOD);
        }
    }

    public void preDeregister()
    {
    }

    /**
     * Stop sending the samples.
     */
    public void postDeregister()
    {
        // Null if registration never succeeded. Cancelling only removes this task; the shared
        // timer keeps running for other MBeans.
        if (_task != null)
            _task.cancel();
    }

    /**
     * Send each statistic's new samples.
     */
    private void send()
    {
        // One update serves all statistics of this send.
        update();
        for (int i = 0; i < _stats.length; i++)
        {
            List samples = _stats[i].takeSamples();
            // No notification when takeSamples returns an empty list, so sequence numbers only
            // count notifications actually sent.
            if (samples.isEmpty())
                continue;
            Notification notif = new Notification(NOTIFICATION_PREFIX
                + _stats[i].getName(), _name, ++_seq,
                System.currentTimeMillis(), _stats[i].getDescription());
            notif.setUserData(samples);
            sendNotification(notif);
        }
    }
}
