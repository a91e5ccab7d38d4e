package com.belridex.ide.util;

import javax.swing.JLabel;

import serp.util.Localizer;

/**
 * Class that represents a label and its tooltip description (and possibly
 * a longer description).
 */
public class SLabel
{
    public final String label;
    public final String desc;
    public final String longDescription;

    public SLabel(String label, String desc)
    {
	this(label, desc, null);
    }
    
    public SLabel(String label, String description, String longDescription)
    {
        this.label = label;
	this.desc = description;	
	this.longDescription = longDescription;
    }

    public String getLabel()
    {
        return this.label;
    }

    public String getDesc()
    {
        return desc;
    }

    /**
     * Gets the long description available or the normal, short description.
     * This is useful if you have a simple label representing the option and
     * want to show the long description in some context.
     */
    public String getLongDescription()
    {
        if (this.longDescription == null)
            return this.desc;

        return this.longDescription;
    }

    public String toString()
    {
        return getLabel();
    }


    /**
     * The description falls back to the label and the long text to null, so only the label key
     * itself is required.
     */
    public static SLabel get(Localizer loc, String key)
    {
        final String label = loc.get(key);
        final String desc = IdeUtils.getSafe(loc, key + "-desc", label);

        return new SLabel(label, desc, 
            IdeUtils.getSafe(loc, key + "-long"));
    }

    public static JLabel getJLabel(Localizer loc, String key)
    {
        SLabel label = SLabel.get(loc, key);
        JLabel jl = new JLabel(label.getLabel());
        // No tool tip is set when the description only repeats the label, which is the case
        // whenever the -desc key is missing.
        if (label.desc != null && !label.label.equals(label.desc))
            jl.setToolTipText(IdeUtils.wrapToolTip(label.desc));

        return jl;
    }
}
