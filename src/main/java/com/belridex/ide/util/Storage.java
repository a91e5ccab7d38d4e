package com.belridex.ide.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The IDE's storage directory, where it keeps the files it owns between
 * runs.
 */
public final class Storage
{
    /**
     * Read and written only under the class lock.
     */
    private static File _dir;

    private Storage()
    {
    }

    /**
     * Makes the given directory the root of all IDE-owned files, creating
     * it if missing.
     */
    public static synchronized void initialize(File dir)
    {
        // mkdirs also creates any missing parent directories.
        if (!dir.exists())
            dir.mkdirs();
        _dir = dir;
    }

    /**
     * Copies the IDE files found in the given old start directory into
     * storage; files already in storage are left alone.
     */
    public static void migrate(String oldDir)
        throws IOException
    {
        File from = new File(oldDir, WindowManager.FILE);
        File to = getFile(WindowManager.FILE);
        // A file already in storage wins, and a missing old file means there is nothing to copy.
        if (!from.isFile() || to.exists())
            return;

        InputStream in = new FileInputStream(from);
        try
        {
            // The output is opened inside the outer try, so the input is closed even if creating
            // the output fails.
            OutputStream out = new FileOutputStream(to);
            try
            {
                // Copies in blocks of 4096 bytes until read returns -1 at the end of the stream.
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1;)
                    out.write(buf, 0, n);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The storage directory, or null before {@link #initialize}.
     */
    public static synchronized File getDirectory()
    {
        return _dir;
    }

    /**
     * The file of the given name in the storage directory.
     */
    public static File getFile(String name)
    {
        // Before initialize the directory is null, and new File(null, name) resolves name against
        // the working directory.
        return new File(getDirectory(), name);
    }
}
