package com.belridex.ide;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * An exception specific to the IDE. Probably should not be used by modules.
 */
public class IdeException extends NestableRuntimeException
{
    /**
     * Unchecked, so methods throwing it need not declare it. The two-argument form keeps the
     * cause.
     */
    public IdeException ( String msg )
    {
        super(msg);
    }

    public IdeException ( Throwable t )
    {
        super(t);
    }

    public IdeException ( String msg, Throwable t )
    {
        super(msg, t);
    }
}
