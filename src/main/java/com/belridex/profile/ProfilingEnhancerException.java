package com.belridex.profile;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * A runtime exception indicating a problem in the profiling enhancer.
 */
public class ProfilingEnhancerException
    extends NestableRuntimeException
{
    /**
     * Unchecked, so enhancer failures propagate without throws clauses.
     */
    public ProfilingEnhancerException(String msg)
    {
        super(msg);
    }

    public ProfilingEnhancerException(Throwable t)
    {
        super(t);
    }

    public ProfilingEnhancerException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
