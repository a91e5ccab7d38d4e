package com.belridex.profile;

/**
 * A viewer or exporter of the data a {@link ProfilingAgent} gathers.
 */
public interface ProfilingInterface
{
    /**
     * Set the agent whose data is shown.
     */
    public void setProfilingAgent(ProfilingAgent agent);

    /**
     * Prepare the interface.
     */
    public void init();

    /**
     * Start the interface; returns at once.
     */
    public void run();

    /**
     * Stop the interface and free its resources.
     */
    public void close();
}
