package com.belridex.profile;

import java.io.Serializable;

/**
 * An object that provides information about an {@link Event} or an
 * {@link EventAdapter}.  An {@link EventInfo} has the following
 * attributes:
 * <ul>
 * <li>Name: a short name that identifies the {@link Event} or
 * {@link EventAdapter}.</li>
 * <li>Description: A long description of the {@link Event} or
 * {@link EventAdapter}.</li>
 * <li>Viewer: A Swing component that displays relevant data associated
 * with the {@link EventInfo}.  For example, an {@link EventAdapter}
 * might use this viewer to display a bar graph of some information
 * associated with that event.</li>
 * <li>Category: This is a human-readable category of event.</li>
 * </ul>
 */
public interface EventInfo
    extends Serializable
{
    /**
     * Short name identifying the event or adapter.
     */
    public String getName();

    public String getDescription();

    /**
     * Swing component showing data for this info, for example a graph of invocation counts.
     */
    public EventInfoPanel getViewer();

    /**
     * Human-readable grouping for the event.
     */
    public String getCategory();
}
