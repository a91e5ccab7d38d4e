package example;

import com.belridex.conf.Configuration;
import com.belridex.ide.Ide;
import com.belridex.ide.util.SplashScreen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A minimal IDE on the com.belridex.ide framework: a window with one label,
 * File > Exit and a status line. Arguments: -d DIR (start directory),
 * optionally -s DIR (storage directory, where the window's bounds are kept).
 */
public class ExampleIde extends Ide
{
    public static void main(String[] args)
    {
        Ide.main(new ExampleIde(), args);
    }

    public String getName()
    {
        return "Example IDE";
    }

    public ImageIcon getSplashScreen()
    {
        // A new RGB image is all black, so the name is drawn in white; 80, 35 is where the text
        // baseline starts, not the top-left corner of the text.
        BufferedImage img = new BufferedImage(240, 60, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.white);
        g.drawString(getName(), 80, 35);
        // The Graphics is released once drawing is done; the icon needs only the image.
        g.dispose();
        return new ImageIcon(img);
    }

    protected Configuration newConfiguration()
    {
        return null;
    }

    public void initialize(JComponent content, SplashScreen splash)
    {
        content.add(new JLabel("Hello from " + getName()));
    }
}
