/*
 * Supplies AWT fonts whose family names and point sizes come from localized properties for this
 * package, with every size shifted by an integer read from a system property. The name and size
 * constants are read once at class initialization, so a missing or non-numeric size value fails
 * there, before any font is requested. The shorthand methods fix the family, style and size and
 * pass them to getFont, which builds each distinct combination once and then returns it from a
 * shared cache.
 */
package com.belridex.ide.util;

import java.awt.Font;
import java.util.Map;

import serp.util.Localizer;
import serp.util.ReferenceMap;

/**
 * Use this to get fonts configured through localized properties. Properties
 * include:<br />
 * <table>
 * <tr><td>font-normal</td><td>int</td></tr>
 * <tr><td>font-small</td><td>int</td></tr>
 * <tr><td>font-big</td><td>int</td></tr>
 * <tr><td>font-huge</td><td>int</td></tr>
 * <tr><td>font-mono</td><td>font name</td></tr>
 * <tr><td>font-dialog</td><td>font name</td></tr>
 * <tr><td>font-dialoginput</td><td>font name</td></tr>
 * <tr><td>font-default</td><td>font name</td></tr>
 * <tr><td>font-serif</td><td>font name</td></tr>
 * <tr><td>font-sans</td><td>font name</td></tr>
 * </table><br />
 * Sizes are shifted by the <code>belridex.FontOffset</code> system property.
 */
public class FontFactory
{
    private static final Localizer _loc = Localizer.forPackage(FontFactory.class);

    /**
     * Maps a "name-style-size" key to the Font built for it, so repeated requests for the same
     * combination return the cached instance instead of a new one.
     */
    private static final Map _cache = new ReferenceMap(0, 2);

    /**
     * With the property unset the default "0" leaves the sizes unchanged; a non-integer value
     * throws NumberFormatException while the class initializes.
     */
    public static final int OFFSET = Integer.parseInt(System.getProperty("belridex.FontOffset","0"));

    /**
     * Trimming drops surrounding whitespace from the property value, so the name passed to Font is
     * exactly the configured family.
     */
    public static final String DEFAULT = _loc.get("font-default").trim();
    public static final String DIALOG = _loc.get("font-dialog").trim();
    public static final String DIALOG_INPUT = _loc.get("font-dialoginput").trim();
    public static final String MONO = _loc.get("font-mono").trim();
    public static final String SERIF = _loc.get("font-serif").trim();
    public static final String SANS = _loc.get("font-sans").trim();

    /**
     * Size values are not trimmed, so they must be plain integers. With font-small 10 and an
     * offset of 2, SMALL is 12.
     */
    public static final int SMALL = Integer.parseInt(_loc.get("font-small")) + OFFSET;
    public static final int NORMAL = Integer.parseInt(_loc.get("font-normal"))
        + OFFSET;
    public static final int BIG = Integer.parseInt(_loc.get("font-big")) + OFFSET;
    public static final int HUGE = Integer.parseInt(_loc.get("font-huge")) + OFFSET;

    /**
     * Each no-argument shorthand applies its style and size to the DEFAULT family through the
     * matching named variant.
     */
    public static final Font plain()
    {
        return get(DEFAULT);
    }

    public static final Font plainSmall()
    {
        return getSmall(DEFAULT);
    }

    public static final Font plainBig()
    {
        return getBig(DEFAULT);
    }

    public static final Font italic()
    {
        return getItalic(DEFAULT);
    }

    public static final Font italicSmall()
    {
        return getItalicSmall(DEFAULT);
    }

    public static final Font italicBig()
    {
        return getItalicBig(DEFAULT);
    }

    public static final Font bold()
    {
        return getBold(DEFAULT);
    }

    public static final Font boldSmall()
    {
        return getBoldSmall(DEFAULT);
    }

    public static final Font boldBig()
    {
        return getBoldBig(DEFAULT);
    }

    public static final Font boldItalic()
    {
        return getBoldItalic(DEFAULT);
    }

    public static final Font boldItalicSmall()
    {
        return getBoldItalicSmall(DEFAULT);
    }

    public static final Font boldItalicBig()
    {
        return getBoldItalicBig(DEFAULT);
    }

    /**
     * Each named variant only fixes a style and one of the NORMAL, SMALL or BIG sizes; HUGE is not
     * used by any of them.
     */
    public static final Font get(String name)
    {
        return getFont(name, Font.PLAIN, NORMAL);
    }

    public static final Font getSmall(String name)
    {
        return getFont(name, Font.PLAIN, SMALL);
    }

    public static final Font getBig(String name)
    {
        return getFont(name, Font.PLAIN, BIG);
    }

    public static final Font getItalic(String name)
    {
        return getFont(name, Font.ITALIC, NORMAL);
    }

    public static final Font getItalicSmall(String name)
    {
        return getFont(name, Font.ITALIC, SMALL);
    }

    public static final Font getItalicBig(String name)
    {
        return getFont(name, Font.ITALIC, BIG);
    }

    public static final Font getBold(String name)
    {
        return getFont(name, Font.BOLD, NORMAL);
    }

    public static final Font getBoldSmall(String name)
    {
        return getFont(name, Font.BOLD, SMALL);
    }

    public static final Font getBoldBig(String name)
    {
        return getFont(name, Font.BOLD, BIG);
    }

    /**
     * OR-ing the two style bits asks AWT for a font that is both bold and italic.
     */
    public static final Font getBoldItalic(String name)
    {
        return getFont(name, Font.ITALIC | Font.BOLD, NORMAL);
    }

    public static final Font getBoldItalicSmall(String name)
    {
        return getFont(name, Font.ITALIC | Font.BOLD, SMALL);
    }

    public static final Font getBoldItalicBig(String name)
    {
        return getFont(name, Font.ITALIC | Font.BOLD, BIG);
    }

    public static final Font getFont(String name, int style, int size)
    {
        // A null name resolves to DEFAULT before the key is built, so getFont(null, s, z) and
        // getFont(DEFAULT, s, z) share one cache entry.
        if (name == null)
            name = DEFAULT;

        // The style constant appears as its int value. Bold at 14 points under the name "Dialog"
        // gives the key "Dialog-1-14".
        String key = name + "-" + style + "-" + size;

        Font f = (Font) _cache.get(key);

        // On a miss the font is created and stored, so the next call with the same key returns
        // that same object.
        if (f == null)
        {
            f = new Font(name, style, size);
            _cache.put(key, f);
        }

        return f;
    }
}
