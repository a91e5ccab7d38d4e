package com.belridex.profile;

/**
 * Marks an object that sends profiling events to the agent of its
 * {@link ProfilingAgentProvider}.
 */
public interface ProfilingCapable
{
}
