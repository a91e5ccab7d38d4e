/*
 * Shows a borderless window centered on the default screen, holding an optional image, an optional
 * message and a progress bar that starts with a localized caption. Callers must call show first,
 * because it creates the window and progress bar that update and close use; after close, both are
 * gone. Each update adds to the bar's value and captions it with the message and the formatted
 * completion fraction.
 */
package com.belridex.ide.util;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import serp.util.Localizer;

/**
 * <p>A splashscreen for the IDE.</p>
 *
 */
public class SplashScreen
{

    private static Localizer _loc = Localizer.forPackage(SplashScreen.class);

    /**
     * The pattern comes from a localized property and formats the fraction from
     * getPercentComplete, which runs from 0.0 to 1.0.
     */
    private static NumberFormat FORMAT = new DecimalFormat(_loc.get("splash-format").
        trim());

    private JWindow _window;
    private JProgressBar _progress;
    private String _msg;
    private ImageIcon _splash;

    public SplashScreen(ImageIcon splash)
    {
	this(splash, null);
    }

    public SplashScreen(ImageIcon splash, String msg)
    {
	_splash = splash;
	_msg = msg;
    }

    public void show()
    {
	_window = new JWindow();

        Rectangle bounds = IdeUtils.getScreenBounds();
        // Without a splash image the window holds only the message and the progress bar.
        int width = (_splash == null) ? 0 : _splash.getIconWidth();
        int height = (_splash == null) ? 0 : _splash.getIconHeight();
        // Centers the image area on the screen. For bounds 1280x1024 at 0,0 and a 400x300 image,
        // dimx is 440 and dimy is 362.
        int dimx = (bounds.width - bounds.x - width) / 2;
        int dimy = (bounds.height - bounds.y - height) / 2;

	JPanel p = new JPanel();
	_window.getContentPane().add(p);
	p.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
	p.add(new JLabel(_splash));
	p.add(Box.createHorizontalStrut(2));

	if (_msg != null)
	{
	    p.add(new JLabel(_msg));
	    p.add(Box.createHorizontalStrut(2));
	}

	_progress = new JProgressBar(SwingConstants.HORIZONTAL, 0, 100);
	_progress.setStringPainted(true);
	_progress.setString(_loc.get("splash-start"));
	p.add(_progress);
	p.add(Box.createHorizontalStrut(2));

	_window.setLocation(bounds.x + dimx, bounds.y + dimy);
        // The window is the image size plus a 40-pixel margin each way, and its height also
        // includes the progress bar's minimum height.
        _window.setSize(new Dimension(width + 40,
            height +
            (int) _progress.getMinimumSize().getHeight() + 40));
        _window.show();
    }

    /**
     * The percent is an increment, not an absolute value, and the bar's model keeps the total
     * within 0..100. From 30, update(msg, 20) gives 50, a completion fraction of 0.5. Returns the
     * new total.
     */
    public int update(String message, int percent)
    {
	_progress.setValue(_progress.getValue() + percent);
	_progress.setString(message + " "
	    + FORMAT.format(_progress.getPercentComplete()));
	return _progress.getValue();
    }



    /**
     * Releases the window. Calling update after this fails, because the progress bar reference is
     * cleared.
     */
    public void close()
    {
	_window.dispose();
	_window = null;
	_progress = null;
    }
}
