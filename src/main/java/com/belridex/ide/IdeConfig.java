package com.belridex.ide;

import com.belridex.ide.util.Storage;

import java.io.File;

import javax.swing.UIManager;

import serp.util.Localizer;
import serp.util.Options;

/**
 * <p>This class holds the standard configuration data for IDE configuration. Note that this
 * does <b>NOT</b> perform the actual configuration that individual components need done in order
 * to run. It merely calculates locations for things like ui and directory.</p>
 *
 * <table border="1">
 * <tr>
 * <td><b>Command Line Flag</b></td>
 * <td><b>Configuration item</b></td>
 * <td><b>Type</b></td>
 * <td><b>Default</b></td>
 * <td><b>Description</b></td>
 * </tr>
 * <tr>
 * <td><tt>-d</tt> or <tt>-directory</tt></td>
 * <td><tt>directory</tt></td>
 * <td>{@link java.io.File File}</td>
 * <td><tt>System property: user.dir</tt></td>
 * <td>The starting directory of the system.</td>
 * </tr>
 * <tr>
 * <td><tt>-s</tt> or <tt>-storage</tt></td>
 * <td><tt>storage</tt></td>
 * <td>{@link java.io.File File}</td>
 * <td><tt>System property: user.home</tt>/belridex</td>
 * <td>The main storage directory for general belridex files.</td>
 * </tr>
 * <tr>
 * <td><tt>-UI</tt> or <tt>-ui</tt></td>
 * <td><tt>ui</tt></td>
 * <td>{@link java.lang.String String}</td>
 * <td>The system look and feel</td>
 * <td>The valid PLAF UI to be used for this system.</td>
 * </tr>
 * </table>
 */
public class IdeConfig
{
    private static final Localizer _loc = Localizer.forPackage(IdeConfig.class);

    private File   _storage;

    private File   _directory;

    private String _ui;
    
    private String _fontOffset;

    /**
     * Sets the starting directory of this IDE.
     */
    public void setDirectory ( String path )
    {
        File f = new File(path);

        _directory = f;
    }
    
    /**
     * Returns the directory for this IDE. Track all belridex files in this directory.
     */
    public File getDirectory ()
    {
        return _directory;
    }
    
    /**
     * Storage directory manager for this IDE. Keep files like databases, configuration files,
     * and other sundry locations for a specific persistence standard in here.
     */
    public void setStorageDir ( String path )
    {
        // Null is allowed and means "use the starting directory", as the getter below shows.
        if (path == null)
            _storage = null;
        else
            _storage = new File(path);
    }
    
    /**
     * Returns the directory for all storage items. Track all belridex files in this directory.
     */
    public File getStorageDir ()
    {
        if (_storage == null)
            return getDirectory ();
        
        return _storage;
    }

    /**
     * <p>Returns the PLAF UI currently in use. Refer to JFC's Look and Feel class for information on
     * how to construct and use this string.</p>
     */
    public String getUI ()
    {
        return _ui;
    }
    
    /**
     * <p>Sets the UI currently in use. Refer to JFC's LookAndFeel class for information on how to
     * construct and use this string.</p>
     */
    public void setUi ( String ui )
    {
        // An alias of setUI that writes the same field.
        setUI(ui);
    }
    
    /**
     * <p>Sets the UI currently in use. Refer to JFC's LookAndFeel class for information on how to
     * construct and use this string.</p>
     */
    public void setUI ( String ui )
    {
        _ui = ui;
    }
    
    /**
     * Held as raw text and not checked here. IdeManager.begin parses it and only logs a warning
     * when it is not an integer.
     */
    public void setFontOffset ( String font )
    {
        _fontOffset = font;
    }
    
    public String getFontOffset ()
    {
        return _fontOffset;
    }

    /**
     * <p>Validates the configuration given.</p>
     *
     * @exception IdeConfigException If there was a problem with the configuration.
     */
    public void validate ( Options opts ) throws IdeConfigException
    {
        // Each option may be given by long or short name and is removed from opts, so it does not
        // reach preinitialize. The defaults are: no font offset, the user.dir directory, the
        // system look and feel class, and user.home plus "/belridex" for storage.
        setFontOffset(opts.removeProperty("fontOffset", "fo", null));
        setDirectory(opts.removeProperty("directory", "d", System.getProperty("user.dir")));
        setUI(opts.removeProperty("ui", "UI", UIManager.getSystemLookAndFeelClassName()));
        setStorageDir(opts.removeProperty("storage", "s",
                System.getProperty("user.home") + "/belridex"));

        // An existing plain file at the directory path is an error. Only a missing path gets
        // created.
        if ((_directory.exists()) && (!_directory.isDirectory()))
        {
            // raise error
            throw new IdeConfigException(_loc.get("idedir-notdir", _directory));
        }
        else
        {
            if (!_directory.exists())
            {
                try
                {
                    // mkdir creates only the last path element and reports failure by its return
                    // value, which is ignored. The existence check below is what catches a missing
                    // parent.
                    _directory.mkdir();
                }
                catch (SecurityException e)
                {
                    throw new IdeConfigException(_loc.get("idedir-security", _directory), e);
                }

                if (!_directory.exists())
                    throw new IdeConfigException(_loc.get("idedir-failed", _directory));
            }
        }

        // getStorageDir falls back to the starting directory when no storage path is set, so both
        // checks may apply to the same directory.
        if (getStorageDir().exists() && (!getStorageDir().isDirectory()))
        {
            throw new IdeConfigException(_loc.get("storage-notdir", getStorageDir()));
        }
        else
        {
            if (!getStorageDir().exists())
            {
                try
                {
                    // Migration from user.dir runs only when the storage directory is newly
                    // created. An existing one is just initialized. Any exception from these three
                    // calls is reported as storage-security.
                    getStorageDir().mkdir();
                    
                    Storage.initialize(getStorageDir());
                    Storage.migrate(System.getProperty("user.dir"));
                } catch (Exception e)
                {
                    throw new IdeConfigException(_loc.get("storage-security", _storage), e);
                }

                if (!getStorageDir().exists())
                    throw new IdeConfigException(_loc.get("storage-failed", _storage));
            }
            else
                Storage.initialize(getStorageDir());
        }

    }

    /**
     * <p>An exception that can be thrown due to a config problem.</p>
     */
    public static class IdeConfigException extends IdeException
    {
        public IdeConfigException ( String msg )
        {
            super(msg);
        }

        public IdeConfigException ( Throwable t )
        {
            super(t);
        }

        public IdeConfigException ( String msg, Throwable t )
        {
            super(msg, t);
        }
    }
}
