package com.belridex.ide.util;

/**
 * Something that can be reset to its initial state.
 */
public interface Resetable
{
    /**
     * Each implementation defines its own initial state.
     */
    public void reset();
}
