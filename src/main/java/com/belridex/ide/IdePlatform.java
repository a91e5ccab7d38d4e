package com.belridex.ide;

import com.belridex.log.Log;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

import serp.util.Localizer;

/**
 * Hooks the IDE into the operating system's application menu, where the
 * platform has one.
 */
public final class IdePlatform
{
    private static final Localizer _loc = Localizer.forPackage(IdePlatform.class);

    private IdePlatform()
    {
    }

    /**
     * Routes the platform's quit and about requests to the given adapter.
     * Does nothing (but log) where the platform offers no such hooks.
     */
    public static void registerAdapter(final IdePlatformAdapter adapter, Log log)
    {
        // Without desktop support, Desktop.getDesktop throws UnsupportedOperationException, so
        // return before calling it.
        if (!Desktop.isDesktopSupported())
        {
            log.info(_loc.get("platform-none", adapter.getDisplayName()));
            return;
        }

        Desktop desktop = Desktop.getDesktop();
        // Each action is checked on its own, because a platform may offer one hook but not the
        // other.
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
            desktop.setQuitHandler(new QuitHandler()
            {
                public void handleQuitRequestWith(QuitEvent e, QuitResponse response)
                {
                    // Each quit request must end in performQuit or cancelQuit. A false from the
                    // adapter cancels the quit.
                    if (adapter.handleQuit())
                        response.performQuit();
                    else
                        response.cancelQuit();
                }
            });
        else
            log.info(_loc.get("platform-noquit", adapter.getDisplayName()));

        if (desktop.isSupported(Desktop.Action.APP_ABOUT))
            desktop.setAboutHandler(new AboutHandler()
            {
                public void handleAbout(AboutEvent e)
                {
                    adapter.handleAbout();
                }
            });
    }
}
