package kodo.profile;

import com.belridex.profile.ProfilingAgent;

/**
 * The profiling agent of the persistence runtime.
 */
public interface KodoProfilingAgent
    extends ProfilingAgent
{
}
