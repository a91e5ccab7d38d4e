package com.belridex.rop;

import com.belridex.util.Closeable;

import java.io.Serializable;
import java.util.List;

/**
 * List of query results that can be closed and queried for whether it
 * has been closed.
 *
 * @nojavadoc
 */
public interface ResultList extends List, Serializable, Closeable
{
    /**
     * Stop any result processing that could be going on.
     */
    void close();

    /** Returns true if this result list has been closed. */
    boolean isClosed();
}
