/*
 * Listens on a transport and serves each client connection on its own daemon thread. start opens
 * the transport's server and runs accept on a daemon thread, which registers each accepted channel
 * in the shared channel set and hands it to a Client. The Client reads commands through CommandIO,
 * which rebuilds them with newCommand, runs each one against itself as the JDOContextFactory, and
 * responds with any error in a serializable form. Contexts (persistence managers and results) live
 * in one map shared by all clients, under ids from a single counter, and each Client remembers its
 * own ids so they are freed when its connection ends. stop closes the listening server, then every
 * channel, then waits for the accept thread.
 */
package kodo.remote;

import com.belridex.log.Log;
import com.belridex.remote.Command;
import com.belridex.remote.CommandIO;
import com.belridex.remote.Transport;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOUserException;
import javax.jdo.Transaction;

import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.util.FatalException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Serves remote clients on a transport: each client connection gets its
 * own thread, which reads the client's commands, runs them against the
 * persistence managers it makes from the served factory, and answers
 * their results or exceptions.
 */
public class PersistenceManagerServer
    implements CommandIO.Factory
{
    private static final Localizer _loc = Localizer.forPackage
        (PersistenceManagerServer.class);

    private final PersistenceManagerFactoryImpl _factory;
    private final Transport _transport;
    private final Log _log;
    /**
     * Maps Long ids to the persistence managers and results of all clients; it is guarded by
     * synchronizing on the map itself, and _lastId is only incremented inside that lock.
     */
    private final Map _contexts = new HashMap();
    /**
     * Open client channels, kept so that stop can close them; guarded by synchronizing on the set.
     */
    private final Set _channels = new HashSet();
    private long _lastId = 0;
    /**
     * _server and _thread are set once start succeeds, and they are read and written under this
     * object's lock.
     */
    private Transport.Server _server = null;
    private Thread _thread = null;

    /**
     * @param factory the factory whose persistence managers serve clients
     * @param transport the transport to listen on
     */
    public PersistenceManagerServer(PersistenceManagerFactoryImpl factory,
        Transport transport)
    {
        _factory = factory;
        _transport = transport;
        _log = factory.getConfiguration().getLog("kodo.Remote");
    }

    /**
     * Start listening. Return false if already started.
     */
    public synchronized boolean start()
    {
        // Only the first call opens a server; later calls see _server set and return false.
        if (_server != null)
            return false;
        try {
            _server = _transport.getServer();
        } catch (Exception e) {
            // A failure to open the server leaves _server null, so start can be tried again.
            throw new FatalException(_loc.get("server-start", _transport), e);
        }
        // The accept thread gets the server through a final local rather than reading _server, so
        // it needs no lock.
        final Transport.Server server = _server;
        _thread = new Thread(new Runnable() {
            public void run()
            {
                accept(server);
            }
        }, "PersistenceManagerServer");
        _thread.setDaemon(true);
        _thread.start();
        return true;
    }

    /**
     * Accept clients until the server is closed.
     */
    private void accept(Transport.Server server)
    {
        while (true) {
            final Transport.Channel channel;
            try {
                channel = server.accept();
            } catch (Exception e) {
                // An accept failure on a closed server ends the loop, which is how stop ends the
                // accept thread; any other failure is logged and accepting goes on.
                if (isClosed(server))
                    return;
                _log.warn(_loc.get("accept-failed"), e);
                continue;
            }
            // The channel is registered before its thread starts, so a stop that copies the set
            // after this point closes it too.
            synchronized (_channels) {
                _channels.add(channel);
            }
            Thread thread = new Thread(new Runnable() {
                public void run()
                {
                    new Client(channel).serve();
                }
            }, "PersistenceManagerServer client");
            // Client threads are not tracked or joined; stop reaches them only through the channel
            // set.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static boolean isClosed(Transport.Server server)
    {
        try {
            // A server whose closed state cannot be read counts as closed, so accept stops instead
            // of looping on errors.
            return server.isClosed();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Return true if the server listens.
     */
    public synchronized boolean isRunning()
    {
        return _server != null && !isClosed(_server);
    }

    /**
     * Wait until the server stops. Return false if it was not started.
     */
    public boolean join()
    {
        Thread thread;
        synchronized (this) {
            thread = _thread;
        }
        if (thread == null)
            return false;
        try {
            // This waits for the accept thread only; client threads may still be running when it
            // returns.
            thread.join();
        } catch (InterruptedException ie) {
            // The interrupt flag is restored, and join still returns true.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Close the port and every client connection; the clients' persistence
     * managers are rolled back and closed. Return false if not running.
     */
    public boolean stop()
    {
        // isRunning re-enters the lock already held here; closing the server is what lets accept
        // exit through its isClosed check.
        synchronized (this) {
            if (!isRunning())
                return false;
            try {
                _server.close();
            } catch (Exception e) {
                _log.warn(_loc.get("close-failed"), e);
            }
        }
        List channels;
        // Channels are copied under the lock and closed outside it, because a finishing client's
        // serve removes its channel from the same set.
        synchronized (_channels) {
            channels = new ArrayList(_channels);
        }
        for (Iterator itr = channels.iterator(); itr.hasNext();)
            close((Transport.Channel) itr.next());
        join();
        return true;
    }

    private static void close(Transport.Channel channel)
    {
        try {
            channel.close();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuild a client command from its code.
     */
    public Command newCommand(byte code)
    {
        // Each code must match the one its command passes to its superclass, as QueryResultCommand
        // does with 19; an unknown code yields null.
        switch (code) {
            case 1:
                return new BeginCommand();
            case 2:
                return new ChangeSettingsCommand();
            case 3:
                return new ConnectCommand();
            case 4:
                return new CommitCommand();
            case 5:
                return new FlushCommand();
            case 6:
                return new LoadCommand();
            case 7:
                return new NewDataStoreIdCommand();
            case 8:
                return new CloseCommand();
            case 17:
                return new RollbackCommand();
            case 19:
                return new QueryResultCommand();
            case 20:
                return new ExtentResultCommand();
            case 21:
                return new ResultSizeCommand();
            case 22:
                return new GetNextSequenceCommand();
            case 23:
                return new CancelAllCommand();
            default:
                return null;
        }
    }

    /**
     * Return the given exception if it can travel to the client, else an
     * exception of its kind carrying its text.
     */
    private static Throwable toSerializable(Throwable t)
    {
        try {
            // Serialization is tried into a memory buffer. On any failure, t is replaced by a
            // UserException if it was a JDOUserException and by a FatalException otherwise, each
            // built from t.toString(), so the text travels but not the original object.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(t);
            return t;
        } catch (Exception e) {
            if (t instanceof JDOUserException)
                return new UserException(t.toString());
            return new FatalException(t.toString());
        }
    }

    /**
     * Free a persistence manager or result.
     */
    private void free(Object context)
    {
        try {
            // A Result closes its query; a persistence manager that is still open has any active
            // transaction rolled back before it is closed.
            if (context instanceof Result)
                ((Result) context).close();
            else if (context instanceof KodoPersistenceManagerSPI) {
                KodoPersistenceManagerSPI pm =
                    (KodoPersistenceManagerSPI) context;
                if (!pm.isClosed()) {
                    if (((Transaction) pm).isActive())
                        ((Transaction) pm).rollback();
                    pm.close();
                }
            }
        } catch (RuntimeException re) {
            // Failures are logged rather than thrown, so one bad context does not stop serve's
            // cleanup from freeing the rest.
            _log.warn(_loc.get("free-failed"), re);
        }
    }

    /**
     * One client connection: runs its commands, and holds the ids of the
     * contexts made for it.
     */
    private class Client
        implements JDOContextFactory
    {
        private final Transport.Channel _channel;
        /**
         * This client's context ids in creation order, guarded by synchronizing on the list.
         */
        private final List _ids = new ArrayList();

        public Client(Transport.Channel channel)
        {
            _channel = channel;
        }

        public void serve()
        {
            try {
                Command cmd;
                Throwable error;
                // A null command ends the loop normally; the finally block cleans up on every
                // exit.
                while ((cmd = CommandIO.receive(_channel,
                    PersistenceManagerServer.this)) != null) {
                    error = null;
                    // Any Throwable, Errors included, becomes the command's error, so a failing
                    // command does not end the connection.
                    try {
                        ((JDOCommand) cmd).execute(this);
                    } catch (Throwable t) {
                        error = toSerializable(t);
                    }
                    CommandIO.respond(_channel, cmd, error);
                }
            } catch (Exception e) {
                // the client or the server went away
                if (_log.isTraceEnabled())
                    _log.trace(_loc.get("client-gone"), e);
            } finally {
                // The ids are copied because removeContext edits _ids. They are freed newest
                // first, so results made on a persistence manager are closed before that manager
                // is rolled back and closed.
                List ids;
                synchronized (_ids) {
                    ids = new ArrayList(_ids);
                }
                for (int i = ids.size() - 1; i >= 0; i--)
                    removeContext(ids.get(i));
                synchronized (_channels) {
                    _channels.remove(_channel);
                }
                close(_channel);
            }
        }

        public Object getContext(Object clientId)
        {
            // The map is shared, so any client's id is found here; an unknown or already removed
            // id raises a UserException, which serve sends back to the client.
            Object context;
            synchronized (_contexts) {
                context = _contexts.get(clientId);
            }
            if (context == null)
                throw new UserException(_loc.get("no-context", clientId));
            return context;
        }

        public Object addContext(Object context)
        {
            Object id;
            synchronized (_contexts) {
                // The counter is shared by all clients, so ids are unique across connections: the
                // first context gets 1, the next 2.
                id = new Long(++_lastId);
                _contexts.put(id, context);
            }
            synchronized (_ids) {
                _ids.add(id);
            }
            return id;
        }

        public void removeContext(Object clientId)
        {
            Object context;
            synchronized (_contexts) {
                // Removing the entry from the map first means a second removal of the same id
                // finds nothing and frees nothing.
                context = _contexts.remove(clientId);
            }
            synchronized (_ids) {
                _ids.remove(clientId);
            }
            if (context != null)
                free(context);
        }

        public KodoPersistenceManagerSPI newPersistenceManager()
        {
            return (KodoPersistenceManagerSPI) _factory.
                getPersistenceManager();
        }
    }
}
