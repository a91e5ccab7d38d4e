package com.belridex.util;

/**
 * A resource that can be closed. Unlike {@link java.io.Closeable}, closing
 * may throw any exception.
 *
 * @nojavadoc
 */
public interface Closeable {
    /**
     * Free the resources held by this object.
     */
    void close() throws Exception;
}
