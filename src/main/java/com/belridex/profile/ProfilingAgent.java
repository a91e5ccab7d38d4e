package com.belridex.profile;

import java.util.EventObject;

/**
 * Receives the profiling events of the methods it watches. Called on the
 * profiled thread, so it must be quick and thread-safe.
 */
public interface ProfilingAgent
{
    /**
     * Handle a profiling event.
     */
    public void handleEvent(EventObject event);
}
