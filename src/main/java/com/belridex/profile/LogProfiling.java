package com.belridex.profile;

/**
 * Holds the name of the log channel used to enable and disable
 * profiling.
 */
public class LogProfiling
{
    /**
     * Name of the log channel through which profiling is enabled or disabled.
     */
    public static final String LOG_PROFILING = "com.belridex.Profile";
}
