package com.belridex.ide.util;

/**
 * Told when a {@link Dirty} changes its dirty state.
 */
public interface DirtyListener
{
    /**
     * Read source.isDirty() for the new state.
     */
    public void dirtyChanged(Dirty source);
}
