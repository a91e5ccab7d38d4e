package com.belridex.remote;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream that forwards every call to another stream.
 * Subclasses override what they need to change, e.g. {@link #close}.
 */
public class DelegatingInputStream
    extends FilterInputStream
{
    public DelegatingInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * The stream calls are forwarded to.
     */
    public InputStream getDelegate()
    {
        // This is the stream given to the constructor, kept in FilterInputStream's protected
        // field.
        return in;
    }
}
