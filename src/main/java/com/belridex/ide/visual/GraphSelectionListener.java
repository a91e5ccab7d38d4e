package com.belridex.ide.visual;

import java.util.EventListener;

/**
 * Told of selections and drawn lines in a graph component.
 */
public interface GraphSelectionListener
    extends EventListener
{
    public void nodeSelected(GraphSelectionEvent event);

    public void drewSelection(GraphDrawingEvent event);

    /**
     * Takes no event, so it carries no node or offset.
     */
    public void selectionCancelled();
}
