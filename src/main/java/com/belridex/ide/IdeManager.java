package com.belridex.ide;

import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.util.ClipboardHelper;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.Status;
import com.belridex.ide.util.WindowManager;
import com.belridex.log.Log;
import com.belridex.log.LogFactoryImpl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Acts as the frame's own window listener. Closing asks for shutdown, and only the closed event
 * exits the JVM.
 */
public final class IdeManager extends WindowAdapter
{
    private static final Localizer _loc         = Localizer.forPackage(IdeManager.class);

    /**
     * <p>Flag to indicate a probable error.</p>
     */
    public static final int        WARNING      = 2;

    /**
     * <p>Flag to indicate a definite error.</p>
     */
    public static final int        ERROR        = 0;

    private final Ide              _ide;

    private Log                    _log;

    private boolean                _initialized;

    private JFrame                 _theFrame;

    private SMenu                  _menu;

    private Status                 _status;

    private JComponent             _toolbars;

    private ClipboardHelper        _clipboard   = new ClipboardHelper();

    /**
     * A HashSet, so listeners are called in no fixed order and a listener added twice is held
     * once. It is guarded by locking the set itself.
     */
    private Set                    _shutdownListeners = new HashSet();

    IdeManager ( Ide ide )
    {
        _ide = ide;
        _log = new LogFactoryImpl().getLog(Ide.class.getName());
    }

    /**
     * <p>Returns the Ide that this manager controls.</p>
     */
    public Ide getIde ()
    {
        return _ide;
    }

    /**
     * <p>Returns the frame being used to display the IDE.</p>
     */
    public JFrame getFrame ()
    {
        return _theFrame;
    }

    /**
     * <p>Returns true if initialization has succeeded.</p>
     */
    public boolean isInitialized ()
    {
        return _initialized;
    }

    /**
     * <p>Returns the menu that this manager uses to control the main frame.</p>
     */
    public SMenu getMenu ()
    {
        return _menu;
    }

    /**
     * <p>Adds a toolbar to the top of the screen. This class takes care of all the appropriate
     * layout, etc etc.</p>
     */
    public void addToolbar ( JToolBar toolbar )
    {
        // Overrides any floatable setting. The frame keeps its restored or user-set size. This
        // needs begin to have built the toolbar panel.
        toolbar.setBorderPainted(true);
        toolbar.setFloatable(false);

        _toolbars.add(toolbar);
        _toolbars.revalidate();
    }

    /**
     * <p>Removes the specified toolbar.</p>
     */
    public void removeToolbar ( JToolBar toolbar )
    {
        _toolbars.remove(toolbar);
        _toolbars.revalidate();
    }

    /**
     * <p>Returns the Status object for this IDE. Ideally, one should work with that instead of
     * doing absurd Thread things.</p>
     */
    public Status getStatus ()
    {
        return _status;
    }

    /**
     * <p>Raises a general exception.</p>
     */
    public void raiseError ( String msg )
    {
        // Wraps the message in an IdeException so the panel and log always have a throwable.
        raiseError(msg, new IdeException(msg));
    }

    /**
     * <p>Raises a general exception.</p>
     */
    public void raiseError ( String msg, Throwable t )
    {
        raiseException(ERROR, msg, t);
    }

    /**
     * <p>Raises an exception of the given type with the given title. Type should be one of the
     * static values of IdeManager: WARNING, ERROR, etc etc.</p>
     */
    public void raiseException ( int type, String msg, Throwable t )
    {
        // Shows the dialog first, then logs at warn level whatever the type, ERROR included.
        ExceptionPanel.showThrowables(getFrame(), type, msg, msg, IdeUtils.parseThrowable(t));
        
        _log.warn(_loc.get("error-raise", getErrorString(type), t), t);
    }

    /**
     * ERROR is 0 and WARNING is 2. Any other value is reported as unknown, with the number
     * included.
     */
    public static final String getErrorString ( int type )
    {
        switch (type)
        {
            case ERROR:
                return _loc.get("error-error");

            case WARNING:
                return _loc.get("error-warning");

            default:
                return _loc.get("error-unknown", type + "");
        }
    }

    /**
     * <p>Sets the given log for this IDE. As a suggestion, do be sure that the log is using a
     * console logger writing to a nice stream instead of printing to the standard System.out.
     * Otherwise, any nice UI-based output will go away.</p>
     */
    public void setLog ( Log log )
    {
        _log = log;
    }

    /**
     * <p>Returns the Log object currently associated with this Ide.</p>
     */
    public Log getLog ()
    {
        return _log;
    }

    /**
     * <p>Returns the ClipboardHelper for this Ide.</p>
     */
    public ClipboardHelper getClipboard ()
    {
        return _clipboard;
    }
    
    public void addShutdownListener ( ShutdownListener listener )
    {
        synchronized (_shutdownListeners)
        {
            _shutdownListeners.add(listener);
        }
    }
    
    public boolean removeShutdownListener ( ShutdownListener listener )
    {
        synchronized (_shutdownListeners)
        {
            return _shutdownListeners.remove(listener);
        }
    }

    /**
     * <p>Starts the IDE's shutdown protocol.</p>
     */
    public boolean startShutdown ()
    {
        _log.info(_loc.get("shutdown-start"));
        
        // Listeners must not add or remove listeners from inside these callbacks. The set is being
        // iterated while locked, and other threads block until shutdown notification ends.
        synchronized (_shutdownListeners)
        {
            // ask permission
            boolean cancel = false;
            
            Iterator i = _shutdownListeners.iterator();
            
            // Stops at the first listener that returns false. Later listeners are not asked,
            // nobody gets shutdownStarted, and the frame stays open.
            while ((!cancel) && (i.hasNext()))
                cancel = ! ((ShutdownListener) i.next()).shutdownStarting();
            
            if (cancel)
                return false;
            
            // we've got permission; notify of official shutdown
            try
            {
                // A RuntimeException from one listener is logged and ends this loop. Later
                // listeners miss shutdownStarted, but shutdown still goes ahead.
                i = _shutdownListeners.iterator();
                
                while (i.hasNext())
                    ((ShutdownListener) i.next()).shutdownStarted();
            } catch (RuntimeException re)
            {
                // hey, they're within their scope...
                _log.error(_loc.get("shutdown-error", re), re);
            }
        }
        
        // The IDE cleans up first, and the bounds are remembered before dispose. Disposing fires
        // windowClosed, which ends in shutdownApp and System.exit.
        _ide.shutdown();

        WindowManager.remember(_theFrame);
        _theFrame.setVisible(false);
        _theFrame.dispose();

        return true;
    }

    /**
     * <p>Shuts down this system.</p>
     */
    private void shutdownApp ()
    {
        _log.info(_loc.get("shutdown-begun"));

        if (_status != null)
            _status.halt();

        try
        {
            Thread.currentThread();
            // Interruption only cuts this pause short. Shutdown continues either way.
            Thread.sleep(500);
        }
        catch (InterruptedException ie)
        {
        }

        // After this, getFrame returns null. The exit status is always 0, including after a failed
        // startup.
        _theFrame.removeWindowListener(this);

        _theFrame = null;

        _log.info(_loc.get("shutdown-finish"));

        System.exit(0);
    }

    /**
     * The frame uses DO_NOTHING_ON_CLOSE, so the close box only closes the window if no listener
     * vetoes.
     */
    public void windowClosing ( WindowEvent we )
    {
        startShutdown();
    }

    public void windowClosed ( WindowEvent we )
    {
        shutdownApp();
    }

    /**
     * <p>Starts this module up.</p>
     */
    void begin ( Options opts, String[] args )
    {
        // Registered first, so a platform quit request goes through the same vetoable
        // startShutdown.
        handlePlatform();

        try
        {
            // Set before the splash or frame exists so every component picks it up. A bad class
            // name aborts startup before any window appears.
            UIManager.setLookAndFeel(_ide.getConfig().getUI());
        }
        catch (Exception e)
        {
            throw new IdeException(_loc.get("manager-ui", e), e);
        }
        
        try
        {
        	if (_ide.getConfig().getFontOffset () != null)
        	{	        
		        // The value is parsed only to check it is an integer; it is stored back in decimal
		        // form, so "03" becomes "3". A bad value is logged and startup continues without
		        // the property.
		        int fontOffset = Integer.parseInt(_ide.getConfig().getFontOffset ());
		        
		        System.setProperty ("belridex.FontOffset", fontOffset + "");
        	}
        }
        catch (NumberFormatException nfe)
        {
            getLog().warn(_loc.get("manager-font", _ide.getConfig().getFontOffset()), nfe);
        }

        // The look and feel is set, but frame, menu and status are still null here.
        _ide.preinitialize(opts, args);

        /*
         * Construct splash screen.
         */
        SplashScreen splash = new SplashScreen(_ide.getSplashScreen(), _loc.get("splash-begin",
                _ide.getName()));
        splash.show();

        _theFrame = new JFrame(_ide.getName());
        _theFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        if (_ide.getFrameIcon() != null)
            _theFrame.setIconImage(_ide.getFrameIcon().getImage());

        _theFrame.addWindowListener(this);

        /*
         * Restore the frame's remembered bounds, defaulting to the screen's origin and the
         * IDE's default frame size.
         */
        Rectangle bounds = IdeUtils.getScreenBounds();

        // Bounds are remembered under the IDE's class name. The defaults are the screen origin and
        // getDefaultFrameSize.
        WindowManager.restore(_ide.getClass().getName(), _theFrame, new Point(
                bounds.x, bounds.y), _ide.getDefaultFrameSize());

        // construct menu
        _menu = new SMenu.Bar();
        _theFrame.setJMenuBar(_menu.getMenuBar());

        /*
         * Lock this for the file menu, so we don't have to keep looking it up.
         */
        _menu.get(IdeConstants.FILE, KeyEvent.VK_F);

        _toolbars = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // build status line
        _status = new Status();
        
        /*
         * This should be the default content area.
         */
        JComponent content = _ide.newContentContainer();

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        _theFrame.getContentPane().add(_toolbars, BorderLayout.NORTH);

        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;

        _theFrame.getContentPane().add(content, BorderLayout.CENTER);

        gbc.gridy++;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        _theFrame.getContentPane().add(_status.getComponent(), BorderLayout.SOUTH);
        // Started before initialize so the IDE can add status tasks during startup.
        _status.start();

        splash.update(_loc.get("splash-module"), 40);

        try
        {
            // Catches Errors too. The failure is shown and shutdown attempted, and _initialized
            // stays false.
            _ide.initialize(content, splash);
        }
        catch (Throwable t)
        {
            raiseException(ERROR, _loc.get("startup-error"), t);
            splash.close();
            startShutdown();
            return;
        }

        /*
         * Initialized only once the main frame is built. Splash screen, menu, etc objects may
         * give back nulls before this point.
         */
        _initialized = true;

        // Added after initialize, so Exit comes after every File item the IDE added.
        _menu.get(IdeConstants.FILE).addItem(_loc.get("manager-exit"), KeyEvent.VK_X,
                KeyEvent.VK_X, null, new ActionListener()
                {
                    public void actionPerformed ( ActionEvent ae )
                    {
                        startShutdown();
                    }
                });

        try
        {
            splash.update(_loc.get("splash-frame"), 100);
            // Keeps the completed splash visible briefly.
            Thread.sleep(500);
        }
        catch (InterruptedException ie)
        {
        }

        splash.close();

        _theFrame.show();
    }

    private void handlePlatform ()
    {
        IdePlatform.registerAdapter(new IdePlatformAdapter()
        {
            public String getDisplayName ()
            {
                return _ide.getName();
            }

            // Returns the listeners' verdict, so a veto also cancels the platform quit.
            public boolean handleQuit ()
            {
                return startShutdown();
            }

            public void handleAbout ()
            {
            }
        }, _log);
    }
}
