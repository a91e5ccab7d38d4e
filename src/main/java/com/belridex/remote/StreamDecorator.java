package com.belridex.remote;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the streams of a transport channel, for example to compress
 * what travels over it. Both sides of a channel must use the same
 * decorators in the same order.
 */
public interface StreamDecorator
{
    /**
     * Wrap the given incoming stream.
     */
    public InputStream decorate(InputStream in) throws Exception;

    /**
     * Wrap the given outgoing stream.
     */
    public OutputStream decorate(OutputStream out) throws Exception;
}
