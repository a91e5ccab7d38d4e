package com.belridex.profile;

/**
 * The profiled method and the text of its parameters. The enter and exit
 * events of one call share one instance.
 */
public class MethodInfoImpl
{
    private final String _method;
    private final String _params;

    /**
     * Both values are stored as given, unchecked for null, and never change afterwards.
     */
    public MethodInfoImpl(String method, String params)
    {
        _method = method;
        _params = params;
    }

    public String getMethodName()
    {
        return _method;
    }

    public String getParameters()
    {
        return _params;
    }
}
