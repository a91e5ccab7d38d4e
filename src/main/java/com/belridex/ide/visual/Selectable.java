package com.belridex.ide.visual;

/**
 * A graph element (e.g. an edge) that may be selected; selected ones are
 * painted last.
 */
public interface Selectable
{
    public boolean isSelected();
}
