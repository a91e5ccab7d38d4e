package com.belridex.conf;

import com.belridex.log.Log;
import com.belridex.log.LogFactory;

import java.util.Map;
import java.util.Properties;

/**
 * A set of named, typed configuration values. Typed getters and setters
 * live in the sub-interfaces.
 */
public interface Configuration {

    /**
     * The log for the given channel.
     */
    public Log getLog(String channel);

    /**
     * The factory that hands out the logs of this configuration.
     */
    public LogFactory getLogFactory();

    /**
     * Set the values named by the keys of the given map from the string
     * form of its values.
     */
    public void fromProperties(Map map);

    /**
     * The string form of every value that has one, keyed by property name.
     * {@link #fromProperties} accepts the result.
     */
    public Properties toProperties();

    /**
     * The value registered under the given property name, or null.
     */
    public Value getValue(String property);

    /**
     * Free the resources held by this configuration.
     */
    public void close();
}
