package com.belridex.ide.util;

import java.io.File;

/**
 * Told, off the event thread, when a tracked file changes or disappears.
 */
public interface FileListener
{
    /**
     * Runs off the event thread, so Swing changes must be handed back to it.
     */
    public void fileEvent(File file);
}
