package kodo.remote;

import com.belridex.remote.CommandIO;

import kodo.conf.JDOConfiguration;

/**
 * Configuration interface for client options.
 *
 */
public interface ClientConfiguration
    extends JDOConfiguration
{
    /**
     * Accessor for the CommandIO set in this client configuration.
     */
    public CommandIO getCommandIO ();
}
