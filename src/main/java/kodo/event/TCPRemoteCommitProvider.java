package kodo.event;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;
import kodo.util.ImplHelper;

/**
 * Provider sending events over TCP sockets to the other virtual
 * machines listed in {@link #setAddresses}. It listens on {@link #setPort}
 * for the events of the others.
 */
public class TCPRemoteCommitProvider
    implements RemoteCommitProvider
{
    private String _addresses = null;
    private int _port = 5636;
    private RemoteCommitEventManager _mgr = null;
    private ServerSocket _server = null;
    // per peer: Object[] {host, Integer port, ObjectOutputStream or null}
    private final List _peers = new ArrayList();

    /**
     * The peers to send to, as a list of host[:port] separated by ';'.
     */
    public String getAddresses()
    {
        return _addresses;
    }

    /**
     * The peers to send to, as a list of host[:port] separated by ';'.
     */
    public void setAddresses(String addresses)
    {
        _addresses = addresses;
    }

    /**
     * The port this provider listens on and the peers' default port;
     * 5636 by default.
     */
    public int getPort()
    {
        return _port;
    }

    /**
     * The port this provider listens on and the peers' default port.
     */
    public void setPort(int port)
    {
        _port = port;
    }

    /**
     * Start listening for the events of the peers.
     */
    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr)
    {
        _mgr = mgr;
        if (_addresses != null) {
            StringTokenizer tok = new StringTokenizer(_addresses, ";");
            String addr;
            int colon;
            while (tok.hasMoreTokens()) {
                addr = tok.nextToken().trim();
                colon = addr.indexOf(':');
                if (colon == -1)
                    _peers.add(new Object[]{ addr, new Integer(_port), null });
                else
                    _peers.add(new Object[]{ addr.substring(0, colon),
                        Integer.valueOf(addr.substring(colon + 1)), null });
            }
        }
        try {
            _server = new ServerSocket(_port);
        } catch (IOException ioe) {
            throw new kodo.util.FatalException(ioe.toString(), ioe);
        }
        Thread accept = new Thread("TCPRemoteCommitProvider:" + _port) {
            public void run()
            {
                try {
                    while (true)
                        receive(_server.accept());
                } catch (IOException ioe) {
                    // closed
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Read the events of one peer's connection until it closes, or until
     * it sends a class that no event holds.
     */
    private void receive(final Socket sock)
    {
        Thread read = new Thread("TCPRemoteCommitProvider:" + sock) {
            public void run()
            {
                try {
                    ObjectInputStream in = new ObjectInputStream
                        (sock.getInputStream()) {
                        protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException
                        {
                            Class cls = super.resolveClass(desc);
                            if (!isEventClass(cls))
                                throw new InvalidClassException
                                    (desc.getName(), "not in an event");
                            return cls;
                        }
                    };
                    while (true)
                        _mgr.receive((RemoteCommitEvent) in.readObject());
                } catch (Exception e) {
                    // the peer closed the connection, or sent another class
                } finally {
                    try { sock.close(); } catch (IOException ioe) {}
                }
            }
        };
        read.setDaemon(true);
        read.start();
    }

    /**
     * Whether an event may hold the given class: the event and its
     * collections, the object ids of this product and their values, the
     * persistent classes, and the application identity classes of the
     * registered persistent classes.
     */
    private static boolean isEventClass(Class cls)
    {
        while (cls.isArray())
            cls = cls.getComponentType();
        String name = cls.getName();
        String pkg = name.substring(0, Math.max(0, name.lastIndexOf('.')));
        if (cls.isPrimitive() || pkg.equals("java.lang")
            || pkg.equals("java.util") || pkg.equals("java.math")
            || name.startsWith("kodo.")
            || PersistenceCapable.class.isAssignableFrom(cls))
            return true;
        JDOImplHelper helper = ImplHelper.getJDOHelper();
        for (Iterator itr = helper.getRegisteredClasses().iterator();
            itr.hasNext();)
            if (cls.isInstance(helper.newObjectIdInstance((Class)
                itr.next())))
                return true;
        return false;
    }

    /**
     * Send the event to each peer; a peer that cannot be reached is
     * warned about on the kodo.Runtime channel and tried again with the
     * next event.
     */
    public synchronized void broadcast(RemoteCommitEvent event)
    {
        Object[] peer;
        for (int i = 0; i < _peers.size(); i++) {
            peer = (Object[]) _peers.get(i);
            try {
                if (peer[2] == null)
                    peer[2] = new ObjectOutputStream(new Socket((String)
                        peer[0], ((Integer) peer[1]).intValue()).
                        getOutputStream());
                ObjectOutputStream out = (ObjectOutputStream) peer[2];
                out.writeObject(event);
                out.flush();
                out.reset();
            } catch (IOException ioe) {
                close(peer);
                _mgr.getConfiguration().getLog(JDOConfiguration.LOG_RUNTIME).
                    warn(peer[0] + ":" + peer[1], ioe);
            }
        }
    }

    private static void close(Object[] peer)
    {
        if (peer[2] != null)
            try { ((ObjectOutputStream) peer[2]).close(); }
            catch (IOException ioe) {}
        peer[2] = null;
    }

    /**
     * Stop listening and close the connections to the peers.
     */
    public synchronized void close()
    {
        for (int i = 0; i < _peers.size(); i++)
            close((Object[]) _peers.get(i));
        if (_server != null)
            try { _server.close(); } catch (IOException ioe) {}
    }
}
