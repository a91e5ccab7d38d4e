package kodo.profile;

import com.belridex.profile.ProfilingAgent;

/**
 * The profiling agent of the persistence runtime: it pairs the enter and
 * exit events of each profiled call and keeps per-method statistics.
 */
public interface KodoProfilingAgent
    extends ProfilingAgent
{
    /**
     * The statistics of each method called so far, in the order of the
     * first calls.
     */
    public MethodProfile[] getMethodProfiles();

    /**
     * Forget all statistics.
     */
    public void reset();
}
