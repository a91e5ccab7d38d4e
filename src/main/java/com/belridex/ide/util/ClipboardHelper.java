package com.belridex.ide.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Copies text to and from the system clipboard.
 */
public class ClipboardHelper
{
    /**
     * Puts the text on the clipboard.
     */
    public void copy(String text)
    {
        StringSelection sel = new StringSelection(text);
        // The selection is its own clipboard owner, and losing ownership needs no action.
        getClipboard().setContents(sel, sel);
    }

    /**
     * The text on the clipboard, or null if it holds none.
     */
    public String paste()
    {
        Transferable t = getClipboard().getContents(this);
        try
        {
            // If the contents change or cannot be read between the check and the read, the catch
            // returns null.
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
                return (String) t.getTransferData(DataFlavor.stringFlavor);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    private Clipboard getClipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
