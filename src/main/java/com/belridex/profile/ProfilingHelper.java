package com.belridex.profile;

/**
 * Provides access to numerous profiling-related methods.
 */
public interface ProfilingHelper
{
    /**
     * Gets the application-specific, human-readable information about the
     * current point of execution.  If this method cannot provide creation
     * point information, it should return <code>null</code>.
     */
    public String getCreationPoint();
}
