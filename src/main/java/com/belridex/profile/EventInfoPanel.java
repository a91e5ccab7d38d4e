package com.belridex.profile;

import javax.swing.JPanel;

/**
 * An {@link EventInfoPanel} is a GUI component that displays
 * statistics about some aspect of an {@link EventInfo}.  An event might
 * associate an {@link EventInfoPanel} to gather and display information
 * about the events (e.g. to display a graph of event invocation counts
 * or time distribution).
 */
public abstract class EventInfoPanel
    extends JPanel
{
    /**
     * Sets the info whose statistics this panel displays.
     */
    public abstract void setInfo(EventInfo info);

    /**
     * Refreshes the display to reflect the info's current data.
     */
    public abstract void update();
}
