package com.belridex.profile;

/**
 * Profiling settings for one method of a {@link ProfilingClassMetaData}:
 * its name and parameter types.
 */
public class ProfilingMethodMetaData
{
    private final String _name;
    private final Class[] _params;

    public ProfilingMethodMetaData(String name, Class[] params)
    {
        _name = name;
        // The array is stored and returned without copying, so a caller's changes to it show here.
        _params = params;
    }

    public String getName()
    {
        return _name;
    }

    public Class[] getParameterTypes()
    {
        return _params;
    }
}
