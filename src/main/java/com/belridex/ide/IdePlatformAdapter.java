package com.belridex.ide;

/**
 * What the IDE does when the operating system's application menu asks it
 * to quit or to show its about box.
 */
public abstract class IdePlatformAdapter
{
    /**
     * The name shown for the application.
     */
    public abstract String getDisplayName();

    /**
     * Asked to quit; returns true if the quit goes ahead.
     */
    public abstract boolean handleQuit();

    /**
     * Asked to show the about box.
     */
    public abstract void handleAbout();
}
