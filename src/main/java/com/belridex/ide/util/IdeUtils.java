package com.belridex.ide.util;

import com.belridex.ide.IdeConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.jdo.JDOException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.exception.Nestable;

import serp.util.Localizer;
import serp.util.Strings;

/**
 *  IdeUtils contains a bunch of generally useful methods used in the IDE.
 *
 */
public final class IdeUtils
{
    public static final int WRAP_TOOLTIP = 60;

    /**
     * Returns the bounds of the user's screen.
     */
    public static Rectangle getScreenBounds ()
    {
        GraphicsDevice dev = GraphicsEnvironment.
            getLocalGraphicsEnvironment().getDefaultScreenDevice();
        GraphicsConfiguration gc = dev.getDefaultConfiguration();
        return gc.getBounds();
    }

    /**
     * Set JTable scroll to the given number of rows.
     */
    public static void setTableScroll(JTable table, int rows)
    {
        // Only the height is replaced; the width stays at the table's current preferred value.
        Dimension d = table.getPreferredScrollableViewportSize();
        // A row count of zero or less keeps the existing height; otherwise height is row height
        // times rows, e.g. 16 px * 10 rows = 160.
        table.setPreferredScrollableViewportSize(new Dimension((int)
            d.getWidth(), (rows > 0) ? table.getRowHeight() * rows
            : (int) d.getHeight()));
    }

    public static void showDialog(JDialog dialog)
    {
        // Packing before positioning gives the dialog its real size, so centring uses the final
        // dimensions.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getRootPane());

        dialog.show();
    }

    public static Frame getFrameForComponent(Component c)
    {
        return JOptionPane.getFrameForComponent(c);
    }


    /**
     * Parses the given throwable, returning an array with the given throwable at
     * position 0 and any nested exceptions after.
     */
    public static Throwable[] parseThrowable(Throwable t)
    {
        // Each supported wrapper type exposes nested throwables differently; anything else is
        // returned on its own.
        Throwable[] children;

        if (t instanceof JDOException)
            children = ((JDOException) t).getNestedExceptions();
        else if (t instanceof Nestable)
            children = ((Nestable) t).getThrowables();
        else if (t instanceof InvocationTargetException)
            children = new Throwable[] {
                ((InvocationTargetException) t).getTargetException()
            };
        else
            return new Throwable[] { t };

        // A wrapper reporting no nesting still yields a one-element array holding just t.
        if (children == null)
            return new Throwable[] { t };

        // Result is t followed by its children in their given order, e.g. three nested throwables
        // give a length-4 array.
        Throwable[] errors = new Throwable[children.length + 1];
        System.arraycopy(children, 0, errors, 1, children.length);
        errors[0] = t;
        return errors;
    }

    /**
     * Sets the tool tip text, setting the appropriate tool tip manager properties.
     */
    public static void setToolTip(JComponent component, String text)
    {
        // Registering with the shared manager makes sure the tip is shown even when the text is
        // set in some other way later.
        ToolTipManager.sharedInstance().registerComponent(component);
        component.setToolTipText(text);
    }

    /**
     * Sets some default properties of the tree.
     */
    public static void setDefaults(JTree tree)
    {
        tree.setShowsRootHandles(true);
        tree.putClientProperty("JTree.lineStyle", "Angled");
    }

    /**
     * Given the tree and the mouse event, ensure that the item clicked on has
     * not been removed from the current tree selection.  This is useful for
     * allowing popup menus to work on trees.
     */
    public static void setSelectionFromMouse(JTree tree, MouseEvent me)
    {
        if (tree == null)
            return;

        TreeSelectionModel model = tree.getSelectionModel();

        // Locking the model keeps the read of the selection and the replacement of it together as
        // one step for other code that synchronizes on the same model.
        synchronized (model)
        {
            TreePath path = tree.getPathForLocation(me.getX(), me.getY());

            if (path == null)
                return;

            TreePath[] paths = model.getSelectionPaths();
            boolean found = false;

            if (paths != null)
            {
                for (int i = 0; !found && i < paths.length; i++)
                    found = path.equals(paths[i]);
            }

            // A click on an already selected path keeps a multi-selection intact; a click
            // elsewhere selects only the clicked path.
            if (!found)
                model.setSelectionPaths(new TreePath[] {
                    path
                });
        }
    }

    /**
     * Create an option message with the looks that we want.
     */
    public static JComponent getOptionMessage(String message)
    {
        JTextArea area = getTextArea(message, 3, 18);
        area.setBorder(BorderFactory.createEmptyBorder(3,5,3,5));
        return area;
    }

    /**
     * Create a read-only, wrapping text area for the given message.
     */
    public static JTextArea getTextArea(String msg)
    {
        // Math.min caps rows at 1, so any message of 30 or more characters gives 1 row and a
        // shorter one gives 0. A null msg throws here.
        return getTextArea(msg, Math.min(1, msg.length() / 30), 30);
    }

    /**
     * Create a read-only, wrapping text area for the given message.
     */
    public static JTextArea getTextArea(String msg, int rows, int chars)
    {
        JTextArea area = new JTextArea(msg, rows, chars);
        area.setEditable(false);
        // Copying a fresh panel's background makes the area look like a label, not an input field.
        area.setBackground(new JPanel().getBackground());
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        area.setFont(FontFactory.plain());
        return area;
    }

    /**
     * Gets the rect specified by the given key. Assumes that the property is of
     * the form TOP_LEFT_X, TOP_LEFT_Y:WIDTH, HEIGHT
     */
    public static Rectangle getRect(Localizer loc,String key)
    {
        // Expects exactly "x,y:w,h"; missing parts raise ArrayIndexOutOfBoundsException and
        // non-numbers raise NumberFormatException.
        String[] pairs = Strings.split(loc.get(key), ":", 0);
        String[] point = Strings.split(pairs[0], ",", 0);
        String[] size = Strings.split(pairs[1], ",", 0);
        return new Rectangle(Integer.parseInt(point[0].trim()),
            Integer.parseInt(point[1].trim()), Integer.parseInt(size[0].trim()),
            Integer.parseInt(size[1].trim()));
    }

    /**
     * Wraps the given text for a tool tip.
     */
    public static String wrapToolTip(String text)
    {
        return wrapHtmlText(text, WRAP_TOOLTIP);
    }

    /**
     * Wraps the given text to the given size using html formatting.
     */
    public static String wrapHtmlText(String text, int size)
    {
        if (text == null)
            return null;

        StringBuffer ret = new StringBuffer();
        StringBuffer cur = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(text, " ");
        while (tok.hasMoreTokens())
        {
            // The length is tested before the next word is added, so a line may run past size by
            // one word. For example, with size 60, a 58-character line still takes a 10-character
            // word before the break.
            if (cur.length() > size)
            {
                ret.append(cur.append("<br>").toString());
                cur = new StringBuffer();
            }
            cur.append(tok.nextToken()).append(' ');
        }
        ret.append(cur.toString());
        // The html wrapper makes Swing render the br breaks in tool tips and labels.
        return "<html>" + ret.toString() + "</html>";
    }

    /**
     * Gets the dimensions signified by the given key. Assumes that the property
     * is of the form WIDTH,HEIGHT.
     */
    public static Dimension getDim(Localizer loc,String key)
    {
        String[] strings = Strings.split(loc.get(key), ",", 0);
        return new Dimension(Integer.parseInt(strings[0].trim()),
            Integer.parseInt(strings[1].trim()));
    }

    /**
     * Gets the point specified by the given key. Assumes that the property is
     * of the form X,Y.
     */
    public static Point getPoint(Localizer loc,String key)
    {
        String[] strings = Strings.split(loc.get(key), ",", 0);
        return new Point(Integer.parseInt(strings[0].trim()),
            Integer.parseInt(strings[1].trim()));
    }

    /**
     * Gets the color with the given key.
     */
    public static Color getColor(Localizer loc,String key)
    {
        String parse = loc.get(key);
        String[] rgb = Strings.split(parse, ",", 0);
        // Needs exactly three comma-separated parts; other counts or non-numbers are reported as
        // IllegalArgumentException carrying the raw value.
        if (rgb.length != 3)
            throw new IllegalArgumentException(parse);

        try
        {
            return new Color(Integer.parseInt(rgb[0].trim()),
                Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException(parse);
        }
    }

    /**
     * Sets the style according to the given properties.
     */
    public static void setStyle(Style style, Localizer loc, String prefix)
    {
        // Each attribute is optional; only keys present under the prefix change the style, and the
        // rest are left as they were.
        String key = prefix + "fg";
        String val = getSafe(loc, key);

        // getColor looks the key up again, so the value tested here is fetched a second time.
        if (val != null)
            StyleConstants.setForeground(style, getColor(loc, key));

        key = prefix + "bg";
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setBackground(style, getColor(loc, key));

        key = prefix + "size";
        val = getSafe(loc, key);
        // Style sizes receive the same global offset as FontFactory sizes, so both stay in step.
        if (val != null)
            StyleConstants.setFontSize(style, Integer.parseInt(val) + FontFactory.OFFSET);

        key = prefix + "bold";
        val = getSafe(loc, key);
        // Any value other than "true" (case-insensitive) turns the attribute off instead of
        // leaving it unchanged.
        if (val != null)
            StyleConstants.setBold(style, "true".equals(val.toLowerCase()));

        key = prefix + "italic";
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setItalic(style, "true".equals(val.toLowerCase()));
    }

    /**
     * Returns the property with the given key from the localizer, or the
     * given default if it is missing.
     */
    public static String getSafe(Localizer loc, String key, String defValue)
    {
        String val = getSafe(loc, key);
        return (val == null) ? defValue : val;
    }

    /**
     * Returns whether or not the given string is empty.
     */
    public static boolean isEmpty(String val)
    {
        if (val == null)
            return true;
        if ("".equals(val.trim()))
            return true;

        return false;
    }

    /**
     * Returns the property with the given key from the localizer, or null
     * if it is missing.
     */
    public static String getSafe(Localizer loc, String key)
    {
        try
        {
            // getFatal is used so that a missing key can be told apart and turned into null.
            return loc.getFatal(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * Show the given component in a dialog.
     */
    public static void showInDialog(Frame owner, final Component c, String title)
    {
        showInDialog(owner, c, title, IdeConstants.OK);
    }

    /**
     * Show the given component in a dialog.
     */
    public static void showInDialog(Frame owner, final Component c, String title,
        String button)
    {
        final JDialog dialog = new JDialog(owner, title, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(new JPanel(new GridBagLayout()));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        dialog.getContentPane().add(c, gbc);

        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        JButton b = new JButton(button);
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                dialog.hide();
                dialog.dispose();
            }
        });
        dialog.getContentPane().add(b, gbc);

        dialog.setResizable(true);
        dialog.pack();

        // Screen size less 100 px is the cap in each direction, so large content is shown clipped
        // or scrollable rather than running off the screen.
        Dimension max = getScreenBounds().getSize();
        Dimension size = dialog.getSize();

        dialog.setSize(new Dimension((size.width > max.width - 100) ? max.width - 100 : size.width,
            (size.height > max.height - 100) ? max.height - 100 : size.height));

        // The dialog is modal, so show blocks until it closes; dispose afterwards releases it even
        // when it was closed through the window frame.
        dialog.setLocationRelativeTo(dialog.getRootPane());
        dialog.show();
        dialog.dispose();
    }

    
    
    /**
     * Returns a string representation of the given grid bag constraints, intended for debugging.
     */
    public static String toString (GridBagConstraints gbc)
    {
	StringBuffer buf = new StringBuffer();
	buf.append("loc (").append(gbc.gridx).append(", ");
	buf.append(gbc.gridy).append(");");
	buf.append("size (").append(gbc.gridwidth).append(", ");
	buf.append(gbc.gridheight).append(");");
	buf.append("weight (").append(gbc.weightx).append(", ");
	buf.append(gbc.weighty).append(");");
	buf.append("fill (");
	
	switch (gbc.fill)
	{
	    case GridBagConstraints.BOTH:
		buf.append("both"); break;
	    case GridBagConstraints.HORIZONTAL:
		buf.append("hor"); break;
	    case GridBagConstraints.VERTICAL:
		buf.append("vert"); break;
	    case GridBagConstraints.NONE:
		buf.append("none"); break;		
	}
	
	buf.append(")");
	return buf.toString();
    }
    
    public static void main(String[] args)
    {
        UIManager.LookAndFeelInfo[] infos =
            UIManager.getInstalledLookAndFeels();
        System.out.println(
            (LookAndFeel.class).getName() + " --------------");
        for (int i = 0; i < infos.length; i++)
        {
            System.out.println('\t'+infos[i].getName() + " : " + infos[i].
                getClassName());
        }
    }
}
