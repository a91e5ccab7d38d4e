package com.belridex.ide.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Keeps the bounds of windows between runs, in a file of the storage
 * directory.
 */
public final class WindowManager
{
    /**
     * Name of the file, in the storage directory, holding the bounds as
     * <code>key=x,y,width,height</code>.
     */
    static final String FILE = "windows.properties";

    /**
     * Windows are weak keys, so a window's entry goes once the window is garbage collected.
     */
    private static final Map _keys = new WeakHashMap();

    private WindowManager()
    {
    }

    /**
     * Sets the window's bounds from those stored under key, else from the
     * given defaults, kept on the screen; the window is remembered under key.
     */
    public static synchronized void restore(String key, Window w, Point defLoc,
        Dimension defSize)
    {
        // The window is remembered under its key even when the stored entry cannot be read.
        _keys.put(w, key);
        Rectangle r = new Rectangle(defLoc, defSize);
        String val = load().getProperty(key);
        if (val != null)
        {
            // Fewer than four parts throws ArrayIndexOutOfBoundsException and a non-number throws
            // NumberFormatException. Both are caught below, and parts after the fourth are
            // ignored.
            String[] parts = val.split(",");
            try
            {
                r = new Rectangle(Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()));
            }
            catch (RuntimeException re)
            {
                // unreadable entry: keep the defaults
            }
        }

        Rectangle screen = IdeUtils.getScreenBounds();
        // Size is clamped before position, so the allowed x and y ranges are never empty. Example:
        // screen 0,0,1280x800 and stored 100,700,400x300 give y = max(0, min(700, 500)) = 500.
        r.width = Math.min(r.width, screen.width);
        r.height = Math.min(r.height, screen.height);
        r.x = Math.max(screen.x, Math.min(r.x, screen.x + screen.width - r.width));
        r.y = Math.max(screen.y, Math.min(r.y, screen.y + screen.height - r.height));
        w.setBounds(r);
    }

    /**
     * Stores the window's bounds under the key it was restored with.
     */
    public static synchronized void remember(Window w)
    {
        String key = (String) _keys.get(w);
        if (key == null)
            return;

        Rectangle r = w.getBounds();
        // The file is read again, so the entries of other windows are kept when it is rewritten.
        Properties props = load();
        props.setProperty(key, r.x + "," + r.y + "," + r.width + "," + r.height);
        try
        {
            OutputStream out = new FileOutputStream(Storage.getFile(FILE));
            try
            {
                props.store(out, null);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ioe)
        {
            // Rethrown unchecked with only the exception's text.
            throw new RuntimeException(ioe.toString());
        }
    }

    private static Properties load()
    {
        Properties props = new Properties();
        File file = Storage.getFile(FILE);
        // A missing file gives empty properties, so every window gets its defaults.
        if (!file.isFile())
            return props;
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ioe)
        {
            // A partly read file is dropped entirely.
            props.clear();
        }
        return props;
    }
}
