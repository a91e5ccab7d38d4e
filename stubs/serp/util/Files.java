/*
 * Stand-in for serp.util.Files, outside code that no registry serves.
 * Written from the project's calls to it.
 */
package serp.util;

import java.io.File;

/**
 * File backups: {@link #backup} moves a file aside to its backup name and
 * {@link #revert} moves it back.
 */
public class Files {

    /**
     * Move the file to its backup (the name followed by <code>~</code>);
     * returns the backup, or null on failure.
     */
    public static File backup(File file) {
        if (file == null || !file.exists())
            return null;
        File bk = new File(file.getPath() + "~");
        bk.delete();
        return file.renameTo(bk) ? bk : null;
    }

    /**
     * Restore the file from its backup; returns the file, or null on
     * failure.
     */
    public static File revert(File file) {
        if (file == null)
            return null;
        File bk = new File(file.getPath() + "~");
        if (!bk.exists())
            return null;
        file.delete();
        return bk.renameTo(file) ? file : null;
    }
}
