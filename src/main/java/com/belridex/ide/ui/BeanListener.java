package com.belridex.ide.ui;

/**
 * Told when the user accepts a changed properties string in the
 * {@link BeanEditor}.
 */
public interface BeanListener
{
    /**
     * @param properties the new string, in <code>Key=Value,...</code> form
     */
    public void propertiesChanged(String properties);
}
