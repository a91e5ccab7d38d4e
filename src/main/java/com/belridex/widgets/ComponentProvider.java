package com.belridex.widgets;

import javax.swing.JComponent;

/**
 * Interface for classes that provide a component.  This interface can be used
 * for places that expect a component to plug into in a standard fashion.  If
 * used with a wrapper class, it will also allow you to replace the component
 * in that fixed place.
 *
 * @nojavadoc
 */
public interface ComponentProvider
{

    /**
     * A wrapper may return a different component over time, which lets the plugged-in component be
     * replaced.
     */
    JComponent getComponent();

}
