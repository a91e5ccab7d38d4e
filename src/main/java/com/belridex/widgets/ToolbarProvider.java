package com.belridex.widgets;

import javax.swing.JToolBar;

/**
 * Interface for classes that provide a toolbar.  This interface can be used
 * for places that expect a toolbar to plug into in a standard fashion.
 *
 * @nojavadoc
 */
public interface ToolbarProvider {

    /**
     * Implementations supply a toolbar for containers that expect one in a standard place.
     */
    JToolBar getToolbar();

}
