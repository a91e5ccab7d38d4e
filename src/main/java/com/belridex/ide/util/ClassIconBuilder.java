/*
 * Draws and caches 16x16 icons showing the first letter of a class's simple name on a colored
 * disc. getIconForClass picks the color and a single or stacked-disc layout from the class, then
 * draws the icon with makeIcon. It stores the result in a weakly keyed, synchronized cache, so
 * later calls for the same Class reuse it. main shows the icons for class names given as arguments
 * in a toolbar.
 */
package com.belridex.ide.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;

/**
 * Class for building icons, based on class names.
 */
public class ClassIconBuilder {
    /**
     * Weak keys let an entry go once its Class is no longer otherwise reachable; the synchronized
     * wrapper lets several threads share the cache.
     */
    private static final Map icons =
        Collections.synchronizedMap(new WeakHashMap());

    private static final Color CLASS_COLOR =
        new Color(0x3d9a3d);
    private static final Color FIELD_COLOR =
        new Color(0x3f4ad9);

    public static Icon getIconForClass(Class forClass) {
        if (forClass == null)
            return null;

        Icon icon = (Icon)icons.get(forClass);
        if (icon != null)
            return icon;

        String name = forClass.getName();
        // Keeps the text after the last dot, so java.util.HashMap gives HashMap and the letter H.
        // For String[], the name [Ljava.lang.String; gives the letter S, and because it starts
        // with [ rather than java. it takes the class color.
        name = name.substring(name.lastIndexOf('.') + 1);
        char first = name.charAt(0);

        // Arrays, collections and maps get the stacked three-disc layout.
        boolean many = forClass.isArray()
            || Collection.class.isAssignableFrom(forClass)
            || Map.class.isAssignableFrom(forClass);

        // Primitives and classes whose names start with java. get the field color; everything else
        // gets the class color.
        if (forClass.isPrimitive() || 
            forClass.getName().startsWith("java.")) {
            icon = makeIcon(first, FIELD_COLOR, many);
        } 
        else {
            icon = makeIcon(first, CLASS_COLOR, many);
        }

        icons.put(forClass, icon);
        return icon;
    }

    private static Icon makeIcon(char c, Color color, boolean many) {
        BufferedImage image = 
            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Clears every pixel to fully transparent before drawing.
        g.setComposite(AlphaComposite.getInstance(
            AlphaComposite.CLEAR, 0.0f));
        g.setColor(null);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());

        g.setComposite(AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 1.0f));
        
        Point center = null;
        int fontSize = 0;
        if (many) {
            fontSize = 9;
            // Draws three 10x10 discs at offsets 0, 2 and 4 with alpha 0.5, 0.7 and 0.9. SRC
            // replaces the pixels instead of blending them. The letter is centred on the last
            // disc, at (9, 9).
            for (int i = 0; i < 6; i += 2) {
                g.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC, 
                    Math.min(1.0f, ((i + 5) * 10) / 100f)));
                g.setColor(color);
                g.fillOval(i, i, image.getWidth() - 6, image.getHeight() - 6);
                g.setColor(color.darker().darker());
                g.drawOval(i, i, image.getWidth() - 6, image.getHeight() - 6);
                center = new Point(i + (image.getWidth() - 6) / 2, 
                    i + (image.getHeight() - 6) / 2);
            }
        }
        else {
        	fontSize = 10;
            g.setColor(color);
            // One 14x14 disc with a 1-pixel margin, centred at (8, 8).
            g.fillOval(1, 1, image.getWidth() - 2, image.getHeight() - 2);
            g.setColor(color.darker().darker());
            g.drawOval(1, 1, image.getWidth() - 2, image.getHeight() - 2);
            center = new Point(
                image.getWidth() / 2, image.getHeight() / 2);
        }

        g.setComposite(AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 1.0f));
        g.setColor(new Color(0xffffff));
        Font font = new Font("monospace", Font.BOLD, fontSize);
        g.setFont(font);
        String str = c + "";
        Rectangle2D bounds = g.getFontMetrics().getStringBounds(str, g);
        double charWidth = bounds.getWidth();
        double charHeight = bounds.getHeight();
        // x moves left by half the text width. y is the baseline, placed half the text height
        // below the centre, less one pixel.
        g.drawString(str, 
            (float)(center.getX() - charWidth / 2.0 + .5), 
            (float)(center.getY() + charHeight / 2.0 - 1));
        g.dispose();
        return new ImageIcon(image);
    }

    public static void main(String[] args) throws ClassNotFoundException {
        JFrame frame = new JFrame();
        JToolBar bar = new JToolBar();
        frame.getContentPane().add(bar);
        
        for (int i = 0; i < args.length; i++)
            bar.add(new JButton(getIconForClass(Class.forName(args[i]))));
        
        frame.setSize(800, 100);
        frame.show();
    }
}
