package com.belridex.manage.jmx.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * The one listener registered on an MBean: hands each notification to the
 * listeners added for its type, once that type is activated.
 */
public class NotificationDispatchListener
    implements NotificationListener
{
    /**
     * Maps a notification type to its listeners in the order they were added. A listener added
     * twice receives each notification twice.
     */
    private final Map _listeners = new HashMap();
    /**
     * Types not in this set are dropped even if they have listeners.
     */
    private final Set _active = new HashSet();

    /**
     * Deliver the notifications of the types of the given info to the given
     * listener.
     */
    public synchronized void addListener(MBeanNotificationInfo info,
        NotificationListener listener)
    {
        String[] types = info.getNotifTypes();
        for (int i = 0; i < types.length; i++)
        {
            List list = (List) _listeners.get(types[i]);
            if (list == null)
            {
                list = new ArrayList();
                _listeners.put(types[i], list);
            }
            list.add(listener);
        }
    }

    /**
     * Start delivering the given types of the given info.
     */
    public synchronized void activateNotificationTypes
        (MBeanNotificationInfo info, String[] types)
    {
        // Activation is by type alone, so a type listed by several infos becomes active for all of
        // them.
        for (int i = 0; i < types.length; i++)
            _active.add(types[i]);
    }

    public void handleNotification(Notification notification,
        Object handback)
    {
        List list;
        synchronized (this)
        {
            list = (List) _listeners.get(notification.getType());
            if (list == null || !_active.contains(notification.getType()))
                return;
            // Copied under the lock and delivered outside it. A listener that is slow or calls
            // addListener therefore does not block other callers or disturb the iteration.
            list = new ArrayList(list);
        }
        for (Iterator itr = list.iterator(); itr.hasNext();)
            ((NotificationListener) itr.next()).handleNotification
                (notification, handback);
    }
}
