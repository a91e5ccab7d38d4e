package kodo.remote;

import com.belridex.remote.CommandIO;

import kodo.conf.JDOConfigurationImpl;

/**
 * Configuration of a remote client.
 */
public class ClientConfigurationImpl
    extends JDOConfigurationImpl
    implements ClientConfiguration
{
    /**
     * The channel to the persistence manager server.
     */
    public CommandIO getCommandIO()
    {
        throw new UnsupportedOperationException("#10");
    }
}
