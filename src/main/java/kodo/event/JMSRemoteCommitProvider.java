package kodo.event;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import kodo.conf.JDOConfiguration;
import kodo.util.FatalException;

/**
 * Provider publishing events to a JMS topic and receiving those of the
 * other virtual machines subscribed to it. The topic and its connection
 * factory are looked up in the default JNDI initial context.
 */
public class JMSRemoteCommitProvider
    implements RemoteCommitProvider
{
    private String _topic = "topic/KodoCommitProvider";
    private String _factory = "java:/ConnectionFactory";
    private RemoteCommitEventManager _mgr = null;
    private TopicConnection _conn = null;
    private TopicSession _session = null;
    private TopicPublisher _publisher = null;

    /**
     * The JNDI name of the topic; "topic/KodoCommitProvider" by default.
     */
    public String getTopic()
    {
        return _topic;
    }

    /**
     * The JNDI name of the topic.
     */
    public void setTopic(String topic)
    {
        _topic = topic;
    }

    /**
     * The JNDI name of the topic connection factory;
     * "java:/ConnectionFactory" by default.
     */
    public String getTopicConnectionFactory()
    {
        return _factory;
    }

    /**
     * The JNDI name of the topic connection factory.
     */
    public void setTopicConnectionFactory(String factory)
    {
        _factory = factory;
    }

    /**
     * Connect to the topic: publish through one session, receive the
     * events of other connections through another.
     */
    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr)
    {
        _mgr = mgr;
        try {
            Context ctx = new InitialContext();
            Topic topic;
            TopicConnectionFactory factory;
            try {
                topic = (Topic) ctx.lookup(_topic);
                factory = (TopicConnectionFactory) ctx.lookup(_factory);
            } finally {
                ctx.close();
            }
            // The connection is started only after the listener is set, so no message arrives
            // before there is a listener.
            _conn = factory.createTopicConnection();
            _session = _conn.createTopicSession(false,
                Session.AUTO_ACKNOWLEDGE);
            _publisher = _session.createPublisher(topic);
            // A second session because a session with a message listener belongs to its delivery
            // thread and may not also publish from others.
            TopicSession recv = _conn.createTopicSession(false,
                Session.AUTO_ACKNOWLEDGE);
            // noLocal is true: messages published through this connection are not delivered back
            // to it. Local listeners are told by the manager.
            recv.createSubscriber(topic, null, true).setMessageListener
                (new MessageListener() {
                    public void onMessage(Message msg)
                    {
                        try {
                            // The message must be an ObjectMessage holding a RemoteCommitEvent;
                            // anything else throws a ClassCastException here.
                            _mgr.receive((RemoteCommitEvent)
                                ((ObjectMessage) msg).getObject());
                        } catch (JMSException je) {
                            warn(je);
                        }
                    }
                });
            _conn.start();
        } catch (NamingException ne) {
            throw new FatalException(ne.toString(), ne);
        } catch (JMSException je) {
            throw new FatalException(je.toString(), je);
        }
    }

    /**
     * Publish the event; a failure is warned about on the kodo.Runtime
     * channel.
     */
    public synchronized void broadcast(RemoteCommitEvent event)
    {
        // Synchronized because a JMS session must not be used by several threads at once.
        try {
            _publisher.publish(_session.createObjectMessage(event));
        } catch (JMSException je) {
            warn(je);
        }
    }

    private void warn(JMSException je)
    {
        _mgr.getConfiguration().getLog(JDOConfiguration.LOG_RUNTIME).
            warn(_topic, je);
    }

    /**
     * Close the connection and its sessions.
     */
    public synchronized void close()
    {
        // Closing the connection also closes its sessions, publisher and subscriber.
        if (_conn != null)
            try { _conn.close(); } catch (JMSException je) {}
        _conn = null;
    }
}
