package com.belridex.profile;

/**
 * An object that can hand out the profiling agent watching it.
 */
public interface ProfilingAgentProvider
{
    /**
     * The profiling agent, or null when profiling is off.
     */
    public ProfilingAgent getProfilingAgent();
}
