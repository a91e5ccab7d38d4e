package com.belridex.manage.jmx.gui;

import com.belridex.manage.ManageRuntimeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Keeps one {@link NotificationDispatchListener} per MBean of a server,
 * registered with the server on first use.
 */
public class NotificationDispatchManager
{
    private final Map _dispatchers = new HashMap();

    /**
     * The dispatcher of the given MBean.
     *
     * @throws ManageRuntimeException if it cannot listen to the MBean
     */
    public synchronized NotificationDispatchListener get(MBeanServer server,
        ObjectName mbean)
    {
        // Arrays.asList lists compare by their elements, so an equal server and name find the same
        // entry.
        List key = Arrays.asList(new Object[]{ server, mbean });
        NotificationDispatchListener dispatcher =
            (NotificationDispatchListener) _dispatchers.get(key);
        if (dispatcher == null)
        {
            dispatcher = new NotificationDispatchListener();
            try
            {
                // No filter and no handback: every notification goes to the dispatcher, which
                // selects by type itself.
                server.addNotificationListener(mbean, dispatcher, null,
                    null);
            }
            catch (JMException jme)
            {
                // Nothing is stored on failure, so a later call tries to register again.
                throw new ManageRuntimeException(jme);
            }
            _dispatchers.put(key, dispatcher);
        }
        return dispatcher;
    }

    /**
     * Remove every dispatcher from its server; failures are ignored, as the
     * MBean or the server may be gone.
     */
    public synchronized void close()
    {
        for (Iterator itr = _dispatchers.entrySet().iterator();
            itr.hasNext();)
        {
            Map.Entry entry = (Map.Entry) itr.next();
            List key = (List) entry.getKey();
            try
            {
                ((MBeanServer) key.get(0)).removeNotificationListener
                    ((ObjectName) key.get(1),
                    (NotificationDispatchListener) entry.getValue());
            }
            catch (Exception e)
            {
            }
        }
        // Cleared so a later get registers a fresh listener.
        _dispatchers.clear();
    }
}
