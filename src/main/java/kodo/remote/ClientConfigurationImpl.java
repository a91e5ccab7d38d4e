package kodo.remote;

import com.belridex.remote.CommandIO;
import com.belridex.remote.Transport;

import kodo.conf.JDOConfigurationImpl;
import kodo.runtime.KodoHelper;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Configuration of a remote client. The server is named by the
 * <code>kodo.PersistenceManagerServer</code> transport, e.g.
 * <code>tcp(Host=127.0.0.1, Port=5637)</code>.
 */
public class ClientConfigurationImpl
    extends JDOConfigurationImpl
    implements ClientConfiguration
{
    private static final Localizer _loc = Localizer.forPackage
        (ClientConfigurationImpl.class);

    private CommandIO _io = null;

    /**
     * The channel to the persistence manager server, shared by the
     * client's persistence managers.
     */
    public synchronized CommandIO getCommandIO()
    {
        // Made on first use. The lock keeps concurrent persistence managers from opening two
        // channels.
        if (_io == null) {
            Transport transport = getPersistenceManagerServerInstance();
            if (transport == null)
                throw new UserException(_loc.get("no-server"));
            _io = new CommandIO(transport);
        }
        return _io;
    }

    /**
     * Drop the given channel after it failed: the next
     * {@link #getCommandIO} opens a new one. (Closing a channel whose peer
     * is gone can fail before it lets go of the broken connection.)
     */
    synchronized void resetCommandIO(CommandIO io)
    {
        // Only clear the field if it still holds this channel; another thread may already have
        // opened a new one, which must stay.
        if (_io == io)
            _io = null;
        KodoHelper.close(io);
    }

    public void close()
    {
        synchronized (this) {
            KodoHelper.close(_io);
            _io = null;
        }
        super.close();
    }
}
