package com.belridex.ide;

import com.belridex.conf.Configuration;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.StatusTask;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import serp.util.Options;

/**
 * <p>An IDE (Integrated Development Environment) is the superclass of all Integrated applications.
 * This class must be subclassed by any other program wishing to be integrated. Individual IDEs
 * may (and should) extract configuration information from the command line on an as-needed basis.</p>
 *
 * <p>The user of this class takes very little or no action other than providing an empty
 * constructor with the minimal information required to start up and running.</p>
 */
public abstract class Ide
{
    /**
     * Set only by main, just before the manager begins. Until then it is null, and the toolbar and
     * task methods below throw NullPointerException. A second call to main replaces it, because
     * there is one manager per JVM.
     */
    private static IdeManager      _manager;
    /**
     * Both fields call overridable methods while the base constructor runs, before any subclass
     * field is set. Overrides of newConfig and newConfiguration must not use subclass instance
     * state.
     */
    private final IdeConfig _config = newConfig();
    private Configuration _conf = newConfiguration();

    /**
     * Creates base level of application. When making your own IDE, do the following:
     *
     *
<code><pre>
    public class NewIde extends Ide
    {
        public static void main ( String[] argv )
        {
            Ide.main(new NewIde(), argv);
        }

        ...
    }
</pre></code>
     */
    protected Ide ()
    {
    }

    /**
     * Returns the name of this IDE, as it should appear in the frame.
     */
    public abstract String getName ();

    /**
     * Returns the ImageIcon for the splash screen, if there is one, or null.
     */
    public abstract ImageIcon getSplashScreen ();

    /**
     * Returns the ImageIcon for the frame icon, if there is one, or null.
     */
    public ImageIcon getFrameIcon ()
    {
        return null;
    }

    /**
     * Returns a new, default configuration substitute.
     */
    protected abstract Configuration newConfiguration ();

    /**
     * Sets the current configuration substitute object.
     */
    protected void setConfiguration ( Configuration conf )
    {
        // Replaces the object that newConfiguration built at construction time.
        _conf = conf;
    }

    /**
     * Returns a new, default configuration object. Override this method to provide your own
     * custom configuration object. Override it with care.
     */
    protected IdeConfig newConfig ()
    {
        return new IdeConfig();
    }

    /**
     * Returns the current configuration data for this IDE. Note that this runs the risk of
     * NullPointerExceptions at runtime unless one is sure that the main method has been run
     * by the operating system.
     */
    public IdeConfig getConfig ()
    {
        return _config;
    }

    /**
     * Returns the default Dimension in which this Frame should be set.
     */
    public Dimension getDefaultFrameSize ()
    {
        // The default frame covers the whole screen: a 1920x1080 screen gives a 1920x1080 frame.
        Rectangle bounds = IdeUtils.getScreenBounds ();

        return new Dimension(bounds.width, bounds.height);
    }

    /**
     * Returns a new JComponent object to be used as the main content area for this IDE. If you
     * don't want a surrounding container to bound your IDE, simply set the content area to be full.
     */
    public JComponent newContentContainer ()
    {
        return new JPanel();
    }

    /**
     * Prepares the configuration object from a cmd line. DO NOT DO UI STUFF IN HERE. This is for
     * streams and other technical initializations that do not affect the UI.
     *
     * @param opts The Options object for the command line that was used to run this.
     * @param args The leftover, unprocessed arguments.
     */
    public void preinitialize ( Options opts, String[] args )
    {
    }

    /**
     * Run your initialization method here. Set menu options, do any UI work, etc. Open up a
     * welcome window, tell the user what's going on, etc.
     *
     * @param content Content area for this IDE. If you did not override newContentContainer (),
     * this will be a simple JPanel.
     * @param splash Splash screen shown while this IDE starts up.
     */
    public abstract void initialize ( JComponent content, SplashScreen splash );

    /**
     * Run your shutdown method here. Do any cleanup necessary. If you need the JFrame that was
     * used to start this all, you probably think too much.
     */
    protected void shutdown ()
    {
    }

    /**
     * Returns the current configuration for the whole thing.
     */
    public Configuration getConfiguration ()
    {
        return _conf;
    }

    /**
     * <p>Returns the manager that runs this IDE.</p>
     */
    public static IdeManager getManager ()
    {
        return _manager;
    }

    /**
     * <p>This method adds an appropriately titled status task.</p>
     */
    public StatusTask addTask ( String name )
    {
        // The status line is created in IdeManager.begin after preinitialize. Calling this during
        // preinitialize fails on a null status, but calling it during initialize works.
        return getManager().getStatus().addTask(name);
    }


    /**
     * <p>Adds a toolbar to the top of the screen. This class takes care of all the appropriate
     * layout, etc etc.</p>
     */
    public void addToolbar ( JToolBar toolbar )
    {
        Border b = null;

        // JToolBar(String) stores its argument as the component name. Toolbars built by the method
        // below get a titled border unless tbName is null, which gives an etched one.
        if (toolbar.getName() != null)
            b = BorderFactory.createTitledBorder(toolbar.getName());
        else
            b = BorderFactory.createEtchedBorder();

        toolbar.setBorder(b);

        // The manager also makes the toolbar non-floatable. Call this only once begin has built
        // the frame, that is, from initialize onward.
        _manager.addToolbar(toolbar);
    }

    /**
     * <p>Adds a toolbar filled with the given actions.</p>
     */
    public JToolBar addToolbar ( String tbName, Action[] actions )
    {
        JToolBar toolbar = new JToolBar(tbName);

        // A null array throws NullPointerException. An empty one still adds an empty toolbar.
        for (int i = 0; i < actions.length; i++)
        {
            JButton button = toolbar.add(actions[i]);
            Icon    icon   = button.getIcon();

            if (icon != null)
            {
                // size the button tightly around its icon
                Dimension d = new Dimension(icon.getIconWidth() + 4, icon.getIconHeight()
                            + 4);
                // Adding 4 pixels to each side's total, a 16x16 icon gives a 20x20 button. Setting
                // the maximum too stops the toolbar layout from stretching it.
                button.setPreferredSize(d);
                button.setMaximumSize(d);
            }
        }

        addToolbar(toolbar);

        return toolbar;
    }

    /**
     * <p>Removes the given toolbar.</p>
     */
    public void removeToolbar ( JToolBar toolbar )
    {
        _manager.removeToolbar(toolbar);
    }

    /**
     * The entrance point to the framework. When making an Ide, you should do the following:
     *
     *
<code><pre>
    public class NewIde extends Ide
    {
        public static void main ( String[] argv )
        {
            Ide.main(new NewIde(), argv);
        }

        ...
    }
</pre></code>
     */
    protected static final void main ( Ide ide, String[] args )
    {
        Options opts = new Options();

        // Keeps only the arguments Options did not consume. They reach preinitialize.
        args = opts.setFromCmdLine(args);

        IdeConfig config = ide.getConfig();

        // Runs before any manager exists. An IdeConfigException here leaves _manager null and no
        // window is shown.
        config.validate(opts);

        // Assigned before begin, so getManager works inside the IDE's preinitialize and
        // initialize.
        _manager = new IdeManager(ide);

        _manager.begin(opts, args);
    }
}
