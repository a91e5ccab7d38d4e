package com.belridex.ide.visual;

/**
 * Marks that the graph component is drawing a new edge from the selection.
 */
public interface Drawing
{
}
