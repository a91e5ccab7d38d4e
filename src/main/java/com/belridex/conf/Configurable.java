package com.belridex.conf;

/**
 * A plug-in that takes its configuration. The calls come in this order:
 * {@link #setConfiguration}, {@link #startConfiguration}, the bean property
 * setters, then {@link #endConfiguration}.
 */
public interface Configurable {

    /**
     * The configuration this instance belongs to.
     */
    public void setConfiguration(Configuration conf);

    /**
     * Called before the bean properties are set.
     */
    public void startConfiguration();

    /**
     * Called after the bean properties are set.
     */
    public void endConfiguration();
}
