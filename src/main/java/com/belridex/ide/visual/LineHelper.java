package com.belridex.ide.visual;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.SwingConstants;

/**
 * Helps draw lines in a directed graph. Each line leaves its end points by
 * a minimum padding in the direction of the point before turning.
 */
public class LineHelper
    {
    /**
     * The minimum number of pixels from an object that we will use when
     * drawing
     */
    public static final int MIN = 10;

	/**
	 * The dash pattern used when drawing dashed lines.
	*/
    	public static final float[] DASH = new float[]{ 5 };
	public static final float DASH_OFFSET = 0;
	
	/**
	 * The stroke width of a highlighted line in pixels.
	*/
	public static final float HIGHLIGHT = 2;

    /**
     * A shared instance is used by the static draw methods.
     */
    private static LineHelper instance = new LineHelper ();

    private int _minimum;

    /**
     * Construct a helper that will pad by the default minimum.
     *
     * @see MIN
     */
    public LineHelper ()
        {
        this (MIN);
        }

    /**
     * Construct a helper with the given minimum.
     *
     * @param min   The minimum number of pixels from an object that we will
     *   use when drawing
     */
    public LineHelper (int min)
        {
        _minimum = min;
        }

    /**
     * Return the nearest minimum point for p.
     *
     * @param p     The point to use
     * @return      The nearest padding point; the original object is not
     *   modified.
     */
    private Point minimum (DirectedPoint p)
        {
        // The padding is applied to a clone so the caller's point keeps its position.
        DirectedPoint p2 = (DirectedPoint)p.clone ();

        int min = _minimum;
        if (p instanceof AnchorPoint)
            {
            // An AnchorPoint supplies its own padding, which replaces the helper's minimum for
            // that point only.
            min = ((AnchorPoint)p).length;
            }
        
        // directions: SwingConstants.NORTH, EAST, SOUTH, WEST
        switch (p.direction)
            {
            case SwingConstants.NORTH:
                p2.y -= min;
                break;
            case SwingConstants.EAST:
                p2.x += min;
                break;
            case SwingConstants.SOUTH:
                p2.y += min;
                break;
            case SwingConstants.WEST:
                p2.x -= min;
                break;
            default:
                // Only the four directions NORTH, EAST, SOUTH and WEST are handled; any other
                // value fails here before anything is drawn, so line () cannot reach its drawing
                // switch with an unhandled source or target direction.
                throw new IllegalStateException ();
            }

        return p2;
        }

    /**
     * Draw between p1 and p2.
     */
    public void line (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = minimum (p1);
        Point mp2 = minimum (p2);
        
        // These differences are computed but take no part in choosing the route; the choice
        // depends only on the two directions.
        int dx = p2.x - p1.x;
        int dy = p2.y - p1.y;

        int mdx = mp2.x - mp1.x;
        int mdy = mp2.y - mp1.y;

        switch (p1.direction)
            {
            case SwingConstants.NORTH:
                switch (p2.direction)
                    {
                    case SwingConstants.NORTH:
                        drawNN (g, p1, p2);
                        break;
                    case SwingConstants.EAST:
                        // draw as EN with the points swapped
                        drawEN (g, p2, p1);
                        break;
                    case SwingConstants.SOUTH:
                        drawNS (g, p1, p2);
                        break;
                    case SwingConstants.WEST:
                        drawWN (g, p2, p1);
                        break;
                    }
                
                break;

            case SwingConstants.EAST:
                switch (p2.direction)
                    {
                    case SwingConstants.NORTH:
                        drawEN (g, p1, p2);
                        break;
                    case SwingConstants.EAST:
                        drawEE (g, p1, p2);
                        break;
                    case SwingConstants.SOUTH:
                        drawES (g, p1, p2);
                        break;
                    case SwingConstants.WEST:
                        drawEW (g, p1, p2);
                        break;
                    }
                
                break;

            case SwingConstants.SOUTH:

                switch (p2.direction)
                    {
                    case SwingConstants.NORTH:
                        drawNS (g, p2, p1);
                        break;
                    case SwingConstants.EAST:
                        drawES (g, p2, p1);
                        break;
                    case SwingConstants.SOUTH:
                        drawSS (g, p1, p2);
                        break;
                    case SwingConstants.WEST:
                        drawWS (g, p2, p1);
                        break;
                    }

                break;

            case SwingConstants.WEST:

                switch (p2.direction)
                    {
                    case SwingConstants.NORTH:
                        drawWN (g, p1, p2);
                        break;
                    case SwingConstants.EAST:
                        drawEW (g, p2, p1);
                        break;
                    case SwingConstants.SOUTH:
                        drawWS (g, p1, p2);
                        break;
                    case SwingConstants.WEST:
                        drawWW (g, p1, p2);
                        break;
                    }

                break;
            }
        }

    /**
     * Draw a line between two points.
     */
    private void drawLine (Graphics g, Point p1, Point p2)
        {
        g.drawLine (p1.x, p1.y, p2.x, p2.y);
        }

    /**
     * @return  The minimum of p
     */
    private Point drawMin (Graphics g, DirectedPoint p)
        {
        // Draws the padding segment straight out from the point and returns its far end, where the
        // remaining route starts.
        Point mp = minimum (p);
        drawLine (g, p, mp);
        return mp;
        }

    /** source points east, dest. points west */
    private void drawEW (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // line as usual
        if (mp1.x < mp2.x)
            {
            // Half of the horizontal gap between the padded points, rounded toward zero; with
            // mp1.x = 10 and mp2.x = 31 the vertical jog sits at x = 20.
            int midx = (int)(((double)mp2.x - mp1.x) / 2D);
            g.drawLine (mp1.x, mp1.y, mp1.x + midx, mp1.y);
            g.drawLine (mp1.x + midx, mp1.y, mp1.x + midx, mp2.y);
            g.drawLine (mp1.x + midx, mp2.y, mp2.x, mp2.y);
            }
        // around the sides
        else
            {
            // When the target lies behind the source, the line runs vertically halfway between the
            // two padded points and then crosses sideways; with mp1.y = 0 and mp2.y = -15 the
            // crossing sits at y = -7.
            int midy = (int)(((double)mp2.y - mp1.y) / 2D);
            g.drawLine (mp1.x, mp1.y, mp1.x, mp1.y + midy);
            g.drawLine (mp1.x, mp1.y + midy, mp2.x, mp1.y + midy);
            g.drawLine (mp2.x, mp1.y + midy, mp2.x, mp2.y);
            }
        }

    /** source points east, dest. points east */
    private void drawEE (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // Both points face east, so the connecting vertical run sits at the easternmost padded x;
        // the nearer end then extends out to meet it, and neither run doubles back toward its
        // object.
        int maxx = Math.max (mp1.x, mp2.x);

        g.drawLine (mp1.x, mp1.y, maxx, mp1.y);
        g.drawLine (maxx, mp1.y, maxx, mp2.y);
        g.drawLine (mp2.x, mp2.y, maxx, mp2.y);
        }

    /** source points east, dest. points south */
    private void drawES (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // line along as usual
        if (mp1.y < mp2.y)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        // go around the sides
        else if (mp1.x < mp2.x)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        else
            {
            g.drawLine (mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine (mp2.x, mp1.y, mp2.x, mp2.y);
            }
        }
        
    /** source points east, dest. points north */
    private void drawEN (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // line along as usual
        if (mp1.y > mp2.y)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        // go around the sides
        else if (mp1.x < mp2.x)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        else
            {
            g.drawLine (mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine (mp2.x, mp1.y, mp2.x, mp2.y);
            }
        }

    /** source points west, dest. points west */
    private void drawWW (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // The westernmost padded x, mirroring drawEE, so both horizontal runs go west from their
        // points.
        int maxx = Math.min (mp1.x, mp2.x);

        g.drawLine (mp1.x, mp1.y, maxx, mp1.y);
        g.drawLine (maxx, mp1.y, maxx, mp2.y);
        g.drawLine (mp2.x, mp2.y, maxx, mp2.y);
        }

    /** source points west, dest. points south */
    private void drawWS (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // line along as usual
        if (mp1.y < mp2.y)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        // go around the sides
        else if (mp1.x < mp2.x)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        else
            {
            g.drawLine (mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine (mp2.x, mp1.y, mp2.x, mp2.y);
            }
        }

    /** source points west, dest. points north */
    private void drawWN (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // line along as usual
        if (mp1.y > mp2.y)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        // go around the sides
        else if (mp1.x < mp2.x)
            {
            g.drawLine (mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine (mp1.x, mp2.y, mp2.x, mp2.y);
            }
        else
            {
            g.drawLine (mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine (mp2.x, mp1.y, mp2.x, mp2.y);
            }
        }

    /** source points north, dest. points south */
    private void drawNS (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // line as usual
        if (mp1.y > mp2.y)
            {
            // Half of the vertical gap; the value is negative because mp2 lies above mp1, so
            // adding it to mp1.y moves the crossing upward.
            int midy = (int)(((double)mp2.y - mp1.y) / 2D);
            g.drawLine (mp1.x, mp1.y, mp1.x, mp1.y + midy);
            g.drawLine (mp1.x, mp1.y + midy, mp2.x, mp1.y + midy);
            g.drawLine (mp2.x, mp1.y + midy, mp2.x, mp2.y);
            }
        // around the sides
        else
            {
            int midx = (int)(((double)mp2.x - mp1.x) / 2D);
            g.drawLine (mp1.x, mp1.y, mp1.x + midx, mp1.y);
            g.drawLine (mp1.x + midx, mp1.y, mp1.x + midx, mp2.y);
            g.drawLine (mp1.x + midx, mp2.y, mp2.x, mp2.y);
            }
        }

    /** source points north, dest. points north */
    private void drawNN (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // The northernmost padded y, the smallest in screen coordinates where y grows downward, so
        // both vertical runs go up.
        int miny = Math.min (mp1.y, mp2.y);

        g.drawLine (mp1.x, mp1.y, mp1.x, miny);
        g.drawLine (mp1.x, miny, mp2.x, miny);
        g.drawLine (mp2.x, miny, mp2.x, mp2.y);
        }

    /** source points south, dest. points south */
    private void drawSS (Graphics g, DirectedPoint p1, DirectedPoint p2)
        {
        // get minimums
        Point mp1 = drawMin (g, p1);
        Point mp2 = drawMin (g, p2);

        // The southernmost padded y, the largest in screen coordinates, so both vertical runs go
        // down.
        int maxy = Math.max (mp1.y, mp2.y);

        g.drawLine (mp1.x, mp1.y, mp1.x, maxy);
        g.drawLine (mp1.x, maxy, mp2.x, maxy);
        g.drawLine (mp2.x, maxy, mp2.x, mp2.y);
        }

    /**
     * Call to draw a line between two DirectedPoints. The line will be drawn
     * from source.direction, from the object at source to the object at dest.
     *
     * @param  src      The source object and edge; the starting point of the
     *   line
     * @param  dest     The destination object and edge; the ending point of the
     *   line
     */
    public static void draw (Graphics g, DirectedPoint src,
        DirectedPoint dest)
        {
        draw (g, src, dest, false);
        }

    /**
     * Draws a line between two directed points, leaving each point in its
     * direction; the line can be highlighted.
     */
    public static void draw (Graphics graphics, DirectedPoint src, DirectedPoint dest, boolean highlight)
        {
        draw (graphics, src, dest, highlight, false);
    	}
	
    /**
     * Draws a line between two directed points, leaving each point in its
     * direction; the line can be highlighted and/or dashed.
     */
    public static void draw (Graphics graphics, DirectedPoint src, DirectedPoint dest, boolean highlight, boolean dashed)
        {
        // The graphics must be a Graphics2D; any other kind throws ClassCastException here.
        Graphics2D g = (Graphics2D)graphics;

        // The current hint and stroke are saved so the caller's graphics are restored once the
        // line has been drawn.
        Object antiAlias = g.getRenderingHint (RenderingHints.KEY_ANTIALIASING); 
        Stroke orig = g.getStroke ();
        if (highlight || dashed)
        	{
        	// Don't anti-alias, so avoid color blending
        	g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
            		RenderingHints.VALUE_ANTIALIAS_OFF);
        	if (dashed && highlight)
        		{
	    		// Dashed and highlighted lines use a 2-pixel dashed stroke; the dash array gives 5
	    		// pixels on and 5 off.
	    		g.setStroke (new BasicStroke(HIGHLIGHT, BasicStroke.CAP_BUTT,
		    				BasicStroke.JOIN_MITER, 1, DASH, DASH_OFFSET));
	    		}
	    	else if (highlight)
        		{
	    		g.setStroke (new BasicStroke(HIGHLIGHT, BasicStroke.CAP_BUTT,
		    				BasicStroke.JOIN_MITER, 1));
	    		}
	    	else
	    		{
    			g.setStroke (new BasicStroke(1, BasicStroke.CAP_BUTT,
    				BasicStroke.JOIN_MITER, 1, DASH, DASH_OFFSET));	
	    		}
	    	}

        // One shared helper with the default padding of MIN pixels serves every static call.
        instance.line (g, src, dest);

        // The hint and stroke are restored even when they were not changed, which leaves the
        // graphics as they were found.
        g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, antiAlias);
        g.setStroke (orig);
        }

    /**
     * Draws a straight line to join the two given points.  Can be a
     * thick (2 pixel) or normal line, and can be solid or dashed.
     */
    public static void straightLine (Graphics graphics, Point src,
					Point dest, boolean highlight, boolean dashed)
    	{
		Graphics2D g = (Graphics2D)graphics;
		
        Object antiAlias = g.getRenderingHint (RenderingHints.KEY_ANTIALIASING); 
        Stroke orig = g.getStroke ();
        if (highlight || dashed)
        	{
        	// Don't anti-alias, so avoid color blending
        	g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
            		RenderingHints.VALUE_ANTIALIAS_OFF);
        	}
        // Unlike draw, this method always sets a stroke, so a plain line gets a fresh 1-pixel
        // solid stroke instead of the caller's stroke.
        if (dashed && highlight)
        	{
    		g.setStroke (new BasicStroke(HIGHLIGHT, BasicStroke.CAP_BUTT,
	    				BasicStroke.JOIN_MITER, 1, DASH, DASH_OFFSET));
    		}
    	else if (highlight)
    		{
    		g.setStroke (new BasicStroke(HIGHLIGHT, BasicStroke.CAP_BUTT,
	    				BasicStroke.JOIN_MITER, 1));
    		}
    	else if (dashed)
    		{
    		g.setStroke (new BasicStroke(1, BasicStroke.CAP_BUTT,
	    				BasicStroke.JOIN_MITER, 1, DASH, DASH_OFFSET));
    		}
    	else
    		{
    		g.setStroke (new BasicStroke(1, BasicStroke.CAP_BUTT,
	    				BasicStroke.JOIN_MITER, 1));
    		}
 
		// A single segment with no padding; the points need no direction.
		instance.drawLine(g, src, dest);
		
		g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, antiAlias);
        g.setStroke (orig);
    	}
    }
