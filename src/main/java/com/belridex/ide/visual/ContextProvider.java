package com.belridex.ide.visual;

import java.awt.event.MouseEvent;

/**
 * Handles context (popup) clicks on a graph component.
 */
public interface ContextProvider
{
    /**
     * @param x the click's x, in screen coordinates of the component
     * @param y the click's y, in screen coordinates of the component
     * @param selection the selection after the click, or null
     */
    public void handleContextClick(MouseEvent me, int x, int y,
        GraphSelection selection);
}
