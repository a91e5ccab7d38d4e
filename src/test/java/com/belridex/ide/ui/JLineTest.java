/*
 * Paints a JLine of size 20x3 into an RGB image of the same size on the event thread and checks
 * that the pixel at (10, 1), the middle of the middle row, has the line's red.
 */
package com.belridex.ide.ui;

import static org.junit.Assert.assertEquals;

import com.belridex.ide.Gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The separator line draws in its colour.
 */
public class JLineTest
{
    @Test
    public void drawsInItsColor() throws Exception
    {
        final BufferedImage img = new BufferedImage(20, 3, BufferedImage.TYPE_INT_RGB);
        Gui.onEdt(() -> {
            JLine line = new JLine(Color.red);
            line.setSize(20, 3);
            Graphics g = img.getGraphics();
            line.paint(g);
            // The graphics are disposed before the pixel is read from the image.
            g.dispose();
            return null;
        });
        assertEquals(Color.red.getRGB(), img.getRGB(10, 1));
    }
}
