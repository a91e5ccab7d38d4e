package com.belridex.remote;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that forwards every call to another stream.
 * Subclasses override what they need to change, e.g. {@link #close}.
 */
public class DelegatingOutputStream
    extends FilterOutputStream
{
    public DelegatingOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * The stream calls are forwarded to.
     */
    public OutputStream getDelegate()
    {
        return out;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        // FilterOutputStream's own version writes one byte at a time. Forwarding the whole range
        // keeps a bulk write as one call.
        out.write(b, off, len);
    }
}
