/*
 * Checks that WindowManager brings stored bounds back onto the screen. A frame registered under
 * "key" is moved to (5000, 6000) and remembered; a second frame restored under the same key must
 * get the stored size and bounds that fit inside IdeUtils.getScreenBounds. Storage is initialised
 * on a temporary folder so the stored bounds live only for this test.
 */
package com.belridex.ide.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stored window bounds that lie off the screen come back on it. Needs a
 * display.
 */
public class WindowManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void offScreenBoundsAreClampedOnRestore()
    {
        Storage.initialize(tmp.getRoot());
        JFrame first = new JFrame();
        JFrame second = new JFrame();
        try
        {
            // remember takes no key, so the first frame is restored under "key" before its bounds
            // are remembered. The default point and size are passed as well.
            WindowManager.restore("key", first, new Point(0, 0), new Dimension(100, 100));
            first.setBounds(5000, 6000, 300, 200);
            WindowManager.remember(first);

            WindowManager.restore("key", second, new Point(0, 0), new Dimension(100, 100));
            Rectangle r = second.getBounds();
            // The size 300x200 is kept; only the position changes to fit on the screen.
            assertEquals(new Dimension(300, 200), r.getSize());
            assertTrue(r.toString(), IdeUtils.getScreenBounds().contains(r));
        }
        finally
        {
            first.dispose();
            second.dispose();
        }
    }
}
