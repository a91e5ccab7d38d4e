package com.belridex.ide.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * A line for filling in the spaces between components.
 */
public class JLine
    extends JComponent
{
    private int _height;
    private int _thick = 1;

    /**
     * Constructor. Sets the color to black.
     */
    public JLine() {
        this(Color.black, 3);
    }

    /**
     * Constructor.
     *
     * @param color the color for the line
     */
    public JLine(Color color)
    {
        this(color, 3);
    }

    /**
     * Constructor.
     *
     * @param color the color for the line
     * @param height the height for the line
     */
    public JLine(Color color, int height)
    {
        setOpaque(true);
        setBackground(Color.yellow);
        setForeground(color);
        setPreferredSize(new Dimension(10, height));
        _height = height;
    }

    /**
     * Return the line height.
     */
    public int getHeight() {
        // Returns the current bounds height so that painting and clipping match the layout.
        return super.getHeight();
    }

    /**
     * Return the thickness of the line.
     */
    public int getThickness() {
        return _thick;
    }

    /**
     * Set the thickness of the line.
     */
    public void setThickness(int thick) {
        _thick = thick;
    }

    /**
     * Return the line color.
     */
    public Color getColor() {
        return getForeground();
    }

    /**
     * Set the line color.
     */    
    public void setColor(Color color) {
        setForeground(color);
    }

    /**
     * Set the width of the line.
     */
    public void setWidth(int width) {
        setPreferredSize(new Dimension(width, _height));
    }


    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Rectangle rect = getBounds();

        int midy = (int) rect.getHeight() / 2;

        g.setColor(getColor());

        // Each pass draws one row above and one below the middle, and pass 0 draws the middle
        // twice. Thickness 3 therefore covers midy-2 to midy+2, which is five rows.
        for (int i = 0; i < _thick; i++) {
            g.drawLine(0, midy + i, rect.width, midy + i);
            g.drawLine(0, midy - i, rect.width, midy - i);
        }
    }
}
