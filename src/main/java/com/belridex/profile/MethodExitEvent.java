package com.belridex.profile;

import java.util.EventObject;

/**
 * Sent to the {@link ProfilingAgent} when a profiled method is left.
 */
public class MethodExitEvent
    extends EventObject
{
    private final MethodInfoImpl _info;

    /**
     * @param source the object whose method is profiled
     */
    public MethodExitEvent(Object source, MethodInfoImpl info)
    {
        // EventObject throws IllegalArgumentException for a null source, so the profiled object is
        // required.
        super(source);
        _info = info;
    }

    public MethodInfoImpl getMethodInfo()
    {
        return _info;
    }
}
