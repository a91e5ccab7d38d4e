package com.belridex.ide.ui;

import org.apache.commons.lang.StringUtils;

import serp.util.Strings;

/**
 * Edits the properties string of a bean class in a modal dialog.
 */
public final class BeanEditor
{
    private BeanEditor()
    {
    }

    /**
     * Shows the bean's properties in a modal {@link BeanComponent} dialog and
     * tells the listener when the user accepts a changed string.
     *
     * @param loader the loader of the bean class (the class is already
     * loaded, so it is not used)
     */
    public static void openDialog(Class bean, String properties,
        ClassLoader loader, BeanListener listener)
    {
        String props = BeanComponent.configureDialog(null,
            Strings.getClassName(bean), bean, properties);
        // StringUtils.equals treats two nulls as equal, so the listener is told only of a real
        // change, including a change to or from null.
        if (listener != null && !StringUtils.equals(props, properties))
            listener.propertiesChanged(props);
    }
}
