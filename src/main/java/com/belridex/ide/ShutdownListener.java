package com.belridex.ide;

/**
 * Told when the IDE is about to shut down; may veto it.
 */
public interface ShutdownListener
{
    /**
     * Asks whether shutdown may go ahead; false cancels it.
     */
    public boolean shutdownStarting();

    /**
     * Shutdown is going ahead.
     */
    public void shutdownStarted();
}
