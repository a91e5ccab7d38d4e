package com.belridex.ide.util;

/**
 * Something whose content may have changed since it was last saved.
 */
public interface Dirty
{
    public boolean isDirty();

    /**
     * Sets the state directly, whether or not the content has changed.
     */
    public void setDirty(boolean dirty);

    public void addDirtyListener(DirtyListener listener);

    public void removeDirtyListener(DirtyListener listener);
}
